/*
 * Turns a mono sample buffer into a compact spectral fingerprint. Overlapping Hann-windowed frames
 * go through the in-place FFT, and each frame is reduced to log-spaced bands using the strongest
 * bin's magnitude in dB. All cells are then scaled against the loudest one into 0–1. A second pass
 * over those levels keeps, as peaks, the cells that beat their whole neighbourhood above a
 * threshold. Levels are stored flat, frame by frame, so frame count and lookup are derived from
 * bands.
 */
package at.tessera.buzzr.music

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Time-ordered log-frequency spectrogram rows per frame, normalized 0–1.
 *  Frame r starts at r*frameMillis milliseconds. */
class Fingerprint(
    val bands: Int,
    val frameMillis: Float,
    val levels: FloatArray,
    /** Local maxima over neighbouring frames and bands — the constellation. */
    val peaks: List<Peak>,
) {
    /**
     * Integer division, so a trailing partial row would be ignored.
     */
    val frames: Int get() = levels.size / bands
    fun level(frame: Int, band: Int): Float = levels[frame * bands + band]

    companion object {
        const val WINDOW = 4096
        const val HOP = 2048
        const val BANDS = 40
        private const val LOW_HZ = 100.0
        private const val HIGH_HZ = 8000.0
        private const val RANGE_DB = 55f
        private const val PEAK_BANDS = 3
        private const val PEAK_FRAMES = 4
        private const val PEAK_LEVEL = 0.5f

        fun of(samples: FloatArray, sampleRate: Int): Fingerprint {
            // Frames advance by half a window. For example, 10240 samples give (10240-4096)/2048+1
            // = 4 frames, and input shorter than WINDOW gives none.
            val frames = if (samples.size < WINDOW) 0 else (samples.size - WINDOW) / HOP + 1
            val hann = FloatArray(WINDOW) { i ->
                (0.5 - 0.5 * cos(2.0 * PI * i / (WINDOW - 1))).toFloat()
            }
            // At 44100 Hz a bin spans about 10.77 Hz, so the edges run from bin 9 (100 Hz) to
            // about bin 742 (8000 Hz).
            val binHz = sampleRate.toDouble() / WINDOW
            // Log-spaced band edges: fine bands at the low end where pitch is
            // readable, coarse up high.
            val edge = IntArray(BANDS + 1) { b ->
                (LOW_HZ * (HIGH_HZ / LOW_HZ).pow(b.toDouble() / BANDS) / binHz).toInt()
            }
            val raw = FloatArray(frames * BANDS)
            val re = FloatArray(WINDOW)
            val im = FloatArray(WINDOW)
            var maxDb = Float.NEGATIVE_INFINITY
            for (f in 0 until frames) {
                val off = f * HOP
                for (i in 0 until WINDOW) {
                    re[i] = samples[off + i] * hann[i]
                    im[i] = 0f
                }
                fft(re, im)
                for (b in 0 until BANDS) {
                    // Clamping keeps every band at least one bin wide and below Nyquist, so the
                    // narrow low bands may reuse the same bin.
                    val lo = edge[b].coerceAtMost(WINDOW / 2 - 1)
                    val hi = edge[b + 1].coerceIn(lo + 1, WINDOW / 2)
                    var energy = 0f
                    for (k in lo until hi) {
                        val e = re[k] * re[k] + im[k] * im[k]
                        if (e > energy) energy = e
                    }
                    // The tiny offset keeps log10 finite on silent bins, where it yields about
                    // -180 dB.
                    val db = 20f * log10(sqrt(energy) + 1e-9f)
                    raw[f * BANDS + b] = db
                    if (db > maxDb) maxDb = db
                }
            }
            val levels = FloatArray(raw.size)
            // Silence, or zero frames where maxDb stays at negative infinity, yields all-zero
            // levels and therefore no peaks.
            if (maxDb < -120f) return Fingerprint(BANDS, HOP * 1000f / sampleRate, levels, peaksOf(levels, frames))
            for (i in raw.indices) {
                // Levels are relative to the loudest cell. A cell 20 dB below it maps to 35/55 ≈
                // 0.64, and anything 55 dB or more below maps to 0.
                levels[i] = ((raw[i] - (maxDb - RANGE_DB)) / RANGE_DB).coerceIn(0f, 1f)
            }
            return Fingerprint(BANDS, HOP * 1000f / sampleRate, levels, peaksOf(levels, frames))
        }

        private fun peaksOf(levels: FloatArray, frames: Int): List<Peak> {
            val out = mutableListOf<Peak>()
            for (f in 0 until frames) for (b in 0 until BANDS) {
                val v = levels[f * BANDS + b]
                if (v < PEAK_LEVEL) continue
                var isMax = true
                // The neighbourhood spans up to 9 frames by 7 bands, clipped at the edges, and
                // includes the cell itself, which the tie rule skips.
                outer@ for (df in maxOf(0, f - PEAK_FRAMES)..minOf(frames - 1, f + PEAK_FRAMES))
                    for (db2 in maxOf(0, b - PEAK_BANDS)..minOf(BANDS - 1, b + PEAK_BANDS)) {
                        val n = levels[df * BANDS + db2]
                        // Ties broken toward the earlier cell so equal values
                        // never both survive.
                        if (n > v || (n == v && (df < f || (df == f && db2 < b)))) {
                            isMax = false
                            break@outer
                        }
                    }
                if (isMax) out.add(Peak(f, b))
            }
            return out
        }

        /** In-place radix-2 FFT; length must be a power of two. */
        fun fft(re: FloatArray, im: FloatArray) {
            val n = re.size
            var j = 0
            // Bit-reversal reordering, with j counting in reversed bit order, must precede the
            // butterflies.
            for (i in 1 until n) {
                var bit = n shr 1
                while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { val t = re[i]; re[i] = re[j]; re[j] = t; val u = im[i]; im[i] = im[j]; im[j] = u }
            }
            var len = 2
            // Each pass doubles the butterfly span. The twiddle factor is advanced by repeated
            // complex multiplication, not by recomputing cos and sin.
            while (len <= n) {
                val ang = -2.0 * PI / len
                val wlr = cos(ang).toFloat()
                val wli = sin(ang).toFloat()
                var i = 0
                while (i < n) {
                    var cr = 1f
                    var ci = 0f
                    for (k in 0 until len / 2) {
                        val ur = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                        val ui = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                        re[i + k + len / 2] = re[i + k] - ur
                        im[i + k + len / 2] = im[i + k] - ui
                        re[i + k] += ur
                        im[i + k] += ui
                        val ncr = cr * wlr - ci * wli
                        ci = cr * wli + ci * wlr
                        cr = ncr
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
