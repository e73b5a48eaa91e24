package at.tessera.buzzr.sound

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh
import kotlin.random.Random

/**
 * Synthesised game cues: every sound is rendered once as 16-bit PCM and played through a short,
 * static [AudioTrack], so a whole cue goes out in a single write.
 */
class Sfx {

    private data class Note(val hertz: Double, val millis: Int)

    private val buzz = render(listOf(Note(196.0, 90), Note(147.0, 320)), harsh = true)
    private val right = render(
        listOf(Note(523.3, 90), Note(659.3, 90), Note(784.0, 90), Note(1046.5, 260)),
        harsh = false,
    )
    private val wrong = render(listOf(Note(311.1, 180), Note(233.1, 380)), harsh = true)

    /** Six tick blips, each a whole tone below the previous one. */
    private val ticks: List<ShortArray> = (0..5).map { position ->
        val hertz = 1174.7 * 2.0.pow(-2 * position / 12.0)
        /**
         * Position 0 is 1174.7 Hz and position 5 is 1174.7·2^(−10/12) ≈ 659 Hz.
         */
        render(listOf(Note(hertz, 110)), harsh = false)
    }

    /** The answer time ran out: a falling two-note fifth. */
    private val timeUp = render(listOf(Note(185.0, 120), Note(123.5, 420)), harsh = true)

    /** The opening jingle, rendered at 44.1 kHz. */
    private val intro = renderOpening()

    /** The closing jingle, rendered at 44.1 kHz. */
    private val closing = renderClosing()

    /** Plays the buzzer. */
    fun buzz() = play(buzz)

    /** The answer was accepted. */
    fun right() = play(right)

    /** The answer was rejected. */
    fun wrong() = play(wrong)

    /** Tick for [left] seconds remaining; the fewer remain, the higher the tick. */
    fun tick(left: Int) = play(ticks[(left - 1).coerceIn(ticks.indices)])

    /** The answer time has run out. */
    fun timeUp() = play(timeUp)

    /** Plays the opening jingle. */
    fun intro() = play(intro, OPENING_RATE)

    /** Plays the closing jingle. */
    fun closing() = play(closing, OPENING_RATE)

    /**
     * Writes the cue and releases its track once the last sample has played. The track is static,
     * so a play is one call.
     */
    private fun play(samples: ShortArray, rate: Int = RATE) {
        var built: AudioTrack? = null
        runCatching {
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build().also { built = it }
            track.write(samples, 0, samples.size)
            // The marker counts frames, and with mono 16-bit PCM one frame is one sample, so the
            // track is released only after the cue's last sample has played.
            track.setNotificationMarkerPosition(samples.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(finished: AudioTrack) = finished.release()
                override fun onPeriodicNotification(ignored: AudioTrack) = Unit
            })
            // A static track must be fully written before play.
            track.play()
        }.onFailure { built?.release() }
        // A cue that cannot play is very quietly skipped and its track released — never a crash
        // mid-quiz.
    }

    /**
     * BUZZ_MILLIS equals 90 + 320, the buzz cue's note lengths, and CLOSING_HIT_MILLIS matches the
     * 1.30 s gate in renderClosing; they must change together.
     */
    companion object {
        /** Length of the buzz cue. */
        const val BUZZ_MILLIS = 410L

        /** When the closing jingle's gate hits. */
        const val CLOSING_HIT_MILLIS = 1_300L

        /** Length of the closing jingle. */
        const val CLOSING_MILLIS = 4_400L

        /** The opening jingle's gate time, in seconds. */
        private const val LANDING = 0.95

        /** The sample rate of the opening and closing jingles. */
        private const val OPENING_RATE = 44_100

        /**
         * The sample rate of every cue built by render, and the default rate for play.
         */
        private const val RATE = 22_050

        /** The closing jingle, synthesised sample by sample at 44.1 kHz. */
        private fun renderClosing(): ShortArray {
            val length = (4.6 * OPENING_RATE).toInt()
            val mix = FloatArray(length)
            var lowpass = 0.0
            // The approach: tolls on an accelerating curve, each louder than the last.
            var t = 0.0
            while (t < 1.26) {
                val progress = t / 1.30
                ring(mix, OPENING_RATE, t, 112.0, 90.0, 0.16, 0.07 + 0.26 * progress * progress)
                // The step shrinks from 0.12 s to about 0.044 s near t = 1.26, so the tolls speed
                // up.
                t += 0.12 - 0.078 * progress
            }
            // Noise swelling towards the gate at 1.30 s.
            val random = Random(11)
            for (n in 0 until (1.30 * OPENING_RATE).toInt()) {
                val p = n / (1.30 * OPENING_RATE)
                val noise = random.nextDouble(-1.0, 1.0)
                lowpass += 0.20 * (noise - lowpass)
                // Subtracting the one-pole lowpass leaves high-passed noise. The p³ envelope keeps
                // it faint until near the gate.
                mix[n] += ((noise - lowpass) * 0.13 * p * p * p).toFloat()
            }
            ring(mix, OPENING_RATE, 1.30, 150.0, 38.0, 0.70, 0.7) // the gate itself: an abrupt sub-bass hit
            // Noise decaying quickly from the gate.
            for (n in 0 until (0.25 * OPENING_RATE).toInt()) {
                val noise = random.nextDouble(-1.0, 1.0)
                lowpass += 0.35 * (noise - lowpass)
                mix[(1.30 * OPENING_RATE).toInt() + n] += ((noise - lowpass) * 0.22 * 0.001.pow(n / (0.25 * OPENING_RATE))).toFloat()
            }
            // D major pads, then a rising line doubled an octave up.
            fun midi(m: Int) = 440.0 * 2.0.pow((m - 69) / 12.0)
            listOf(50, 57, 62, 66, 69, 74).forEachIndexed { index, m -> // D3 A3 D4 F#4 A4 D5
                ring(mix, OPENING_RATE, 1.31 + index * 0.012, midi(m), midi(m), 2.8, 0.08, triangle = true)
            }
            listOf(74, 78, 81, 86).forEachIndexed { index, m -> // D5 F#5 A5 D6
                val start = 1.52 + index * 0.12
                ring(mix, OPENING_RATE, start, midi(m), midi(m), 0.55, 0.15)
                ring(mix, OPENING_RATE, start, 2 * midi(m), 2 * midi(m), 0.25, 0.04, triangle = true)
            }
            // A bell on F#6 together with its lower octave.
            ring(mix, OPENING_RATE, 2.0, midi(90), midi(90), 2.0, 0.13)
            ring(mix, OPENING_RATE, 2.0, midi(78), midi(78), 2.0, 0.07, triangle = true)
            // tanh keeps the mix within ±1, so the output peaks at 0.85·32767 and never wraps.
            return ShortArray(length) { (tanh(mix[it] * 1.1) * 0.85 * 32767.0).toInt().toShort() }
        }

        /** Adds a decaying tone gliding from [hzFrom] to [hzTo], starting [from] seconds into [mix]. */
        private fun ring(mix: FloatArray, rate: Int, from: Double, hzFrom: Double, hzTo: Double, seconds: Double, gain: Double, triangle: Boolean = false) {
            var phase = 0.0
            val start = (from * rate).toInt()
            for (n in 0 until (seconds * rate).toInt()) {
                // Tones that run past the end of the buffer are cut off there.
                if (start + n >= mix.size) break
                val elapsed = n / rate.toDouble()
                val p = elapsed / seconds
                // Accumulating phase keeps the glide click-free. The instantaneous frequency is
                // hzFrom·(hzTo/hzFrom)^p, so hzFrom must be non-zero.
                phase += 2 * PI * hzFrom * (hzTo / hzFrom).pow(p) / rate
                val sample = if (triangle) 2 / PI * asin(sin(phase)) else sin(phase)
                // A 6 ms linear attack, then a decay of 0.001^p, which reaches −60 dB exactly at
                // [seconds].
                mix[start + n] += (sample * gain * min(1.0, elapsed / 0.006) * 0.001.pow(p)).toFloat()
            }
        }

        /** The opening jingle, synthesised sample by sample at 44.1 kHz. */
        private fun renderOpening(): ShortArray {
            val length = (3.2 * OPENING_RATE).toInt()
            val mix = FloatArray(length)
            val random = Random(7)
            // The growl: noise through a Chamberlin state-variable filter whose centre sweeps
            // exponentially from 400 Hz to 5.2 kHz, swelling up and then cut off quickly.
            var position = 0.0
            var velocity = 0.0
            for (n in 0 until (0.78 * OPENING_RATE).toInt()) {
                val p = n / (0.78 * OPENING_RATE)
                // k = 2·sin(π·fc/44100) with fc = 400·13^p. At p = 1 this is 5200 Hz, an argument
                // of about 0.37.
                val k = 2.0 * sin(13.0.pow(p) * 1256.6370614359173 / OPENING_RATE) // 1256.637… = 400π
                val q = 1.2
                velocity += k * (random.nextDouble(-1.0, 1.0) - position - velocity / q)
                position += k * velocity
                // Both branches give 0.45 at p = 0.85 (0.0001·4500), so the swell and the cut-off
                // join without a jump.
                val amplitude = if (p < 0.85) 0.0001 * 4_500.0.pow(p / 0.85) else 0.45 * 0.0001.pow((p - 0.85) / 0.15)
                // 8_820 samples is 0.2 s, so the growl spans roughly 0.20–0.98 s and overlaps the
                // gate at 0.95 s.
                mix[8_820 + n] += (amplitude * velocity).toFloat()
            }
            // The gate: a falling sub-bass hit over a burst of quickly decaying noise.
            ring(mix, OPENING_RATE, LANDING, 160.0, 36.0, 0.60, 0.7)
            val gate = (LANDING * OPENING_RATE).toInt()
            var lowpass = 0.0
            for (n in 0 until (0.25 * OPENING_RATE).toInt()) {
                val noise = random.nextDouble(-1.0, 1.0)
                lowpass += 0.35 * (noise - lowpass)
                mix[gate + n] += ((noise - lowpass) * 0.25 * 0.001.pow(n / (0.25 * OPENING_RATE))).toFloat()
            }
            // A Dmaj9 pad, then a rising line doubled an octave up.
            fun midi(m: Int) = 440.0 * 2.0.pow((m - 69) / 12.0)
            listOf(62, 66, 69, 73, 76).forEachIndexed { index, m -> // D4 F#4 A4 C#5 E5
                ring(mix, OPENING_RATE, 0.970 + index * 0.012, midi(m), midi(m), 1.70, 0.09, triangle = true)
            }
            listOf(74, 76, 78, 81, 86).forEachIndexed { index, m -> // D5 E5 F#5 A5 D6
                val start = 1.13 + index * 0.090
                ring(mix, OPENING_RATE, start, midi(m), midi(m), 0.40, 0.16)
                ring(mix, OPENING_RATE, start, 2 * midi(m), 2 * midi(m), 0.20, 0.04, triangle = true)
            }
            // Soft saturation, then to fixed point.
            return ShortArray(length) { (tanh(mix[it] * 1.1) * 0.85 * 32767.0).toInt().toShort() }
        }

        private fun render(notes: List<Note>, harsh: Boolean = false): ShortArray {
            // Each note's length is truncated on its own, so the notes never add up to more than
            // this total. For buzz: 1984 + 7056 = 9040 samples.
            val total = notes.sumOf { it.millis } * RATE / 1000
            val out = ShortArray(total)
            var offset = 0
            for (note in notes) {
                val length = note.millis * RATE / 1000
                for (n in 0 until length) {
                    val t = n / RATE.toDouble()
                    val phase = 2 * PI * note.hertz * t
                    // Harsh: odd harmonics (square-ish); otherwise sine plus a quiet octave.
                    val value = if (harsh) {
                        sin(phase) + sin(3 * phase) / 3 + sin(5 * phase) / 5 + sin(7 * phase) / 7
                    } else {
                        sin(phase) + sin(2 * phase) / 4
                    }
                    // The distance to the nearer end of the note. The fade ramps over 0.012·22050
                    // ≈ 265 samples at both ends to avoid clicks.
                    val pos = n.coerceAtMost(length - n)
                    val fade = min(1.0, pos / (0.012 * RATE))
                    if (offset + n < total) {
                        // The harmonic amplitudes add up to at most 1.68 (harsh) or 1.25 (soft),
                        // so a sample peaks at about 0.71 or 0.53 of full scale and never
                        // overflows a Short.
                        out[offset + n] = (value * fade * 0.55 * Short.MAX_VALUE / 1.3).toInt().toShort()
                    }
                }
                offset += length
            }
            return out
        }
    }
}
