package at.tessera.buzzr.music

import kotlin.math.max
import kotlin.math.min

/**
 * Everything the cube needs to know about the song, measured once.
 */
class SongShape(
    val print: Fingerprint,
    /** Supplies the strands to measure. */
    val genre: Genre = Genres.plain,
) {
    /** The whole song, one reading per step. */
    val energy: FloatArray = FloatArray(print.frames)
    val low: FloatArray = FloatArray(print.frames)
    val lead: FloatArray = FloatArray(print.frames)

    /** One reading per step per strand, in the order the genre gave them. */
    val strands: List<FloatArray> = genre.strands.map { activity(it) }

    /** Frames where the low end hits. */
    val beats: IntArray

    /** Milliseconds between beats, null if the song has none we can hear. */
    val beatMillis: Float?

    init {
        // With 20 bands, the lowest 4 (bands 0 to 3) count as the low end.
        val bass = print.bands / 5
        for (frame in 0 until print.frames) {
            var sum = 0f
            var bassSum = 0f
            for (band in 0 until print.bands) {
                val value = print.level(frame, band)
                sum += value
                if (band < bass) bassSum += value
            }
            energy[frame] = sum / print.bands
            low[frame] = bassSum / bass

            // The brightest band above the bass at this moment.
            var top = bass
            for (band in bass + 1 until print.bands)
                if (print.level(frame, band) > print.level(frame, top)) top = band
            // Position of that band across the whole range, 0..1; with 20 bands, band 19 gives
            // 1.0.
            lead[frame] = top / (print.bands - 1f)
        }

        // Stretch the energy between its tenth percentile and its peak; a
        // nearly flat song sits in the middle.
        if (energy.isNotEmpty()) {
            val sorted = energy.sortedArray()
            // Tenth percentile: with 50 frames this is sorted[5], so a few silent frames do not
            // set the floor.
            val floor = sorted[sorted.size / 10]
            val range = sorted.last() - floor
            for (i in energy.indices)
                // A spread under 0.02 is treated as flat, so noise is not stretched to full range.
                energy[i] = if (range < 0.02f) 0.5f else ((energy[i] - floor) / range).coerceIn(0f, 1f)
        }

        beats = beatFrames()
        beatMillis = beatLength()
    }

    /**
     * How much this strand is doing, 0..1, read against its own quiet spells.
     *
     * Relative, not absolute: what matters is not how loud the part gets but
     * whether it is playing at all right now.
     */
    private fun activity(strand: Strand): FloatArray {
        val out = FloatArray(print.frames)
        if (out.isEmpty()) return out
        val from = strand.low.coerceIn(0, print.bands - 1)
        val to = strand.high.coerceIn(from, print.bands - 1)
        for (frame in 0 until print.frames) {
            var sum = 0f
            for (band in from..to) sum += print.level(frame, band)
            out[frame] = sum / (to - from + 1)
        }

        // What the part sounds like when it is going as hard as it will, and
        // the level below which it counts as silent.
        val sorted = out.sortedArray()
        // The 98th percentile rather than the peak, so one spike does not set the scale; with 100
        // frames this is sorted[98], and a single frame uses index 0.
        val loudest = sorted[(out.size * 0.98f).toInt().coerceAtMost(out.size - 1)]
        // Capped at 35% of the loudest, so a part that plays almost throughout still has room to
        // move.
        val floor = min(sorted[out.size / 10], loudest * 0.35f)
        // A floor of 0.05 keeps a near-silent part from being blown up to full scale.
        val span = max(0.05f, loudest - floor)

        // Smoothed, because a part is something you follow, not notice.
        var held = 0f
        for (frame in out.indices) {
            val value = ((out[frame] - floor) / span).coerceIn(0f, 1f)
            // Each step moves 35% of the way to the new value; a jump from 0 to 1 reads 0.35,
            // 0.58, 0.73.
            held += (value - held) * 0.35f
            out[frame] = held
        }
        return out
    }

    /**
     * Frames where the low end steps up against its own recent average.
     * Comparing to the local average rather than a fixed threshold means a
     * track quiet in its verse and loud in its chorus still counts the kicks.
     */
    private fun beatFrames(): IntArray {
        if (low.isEmpty()) return IntArray(0)
        val beats = ArrayList<Int>()
        var average = low[0]
        // Far enough back that frames 1 and 2 can already count as beats.
        var lastBeat = -9
        for (i in 1 until low.size) {
            val value = low[i]
            // The new frame carries a tenth of the weight.
            average = average * 0.9f + value * 0.1f
            val rising = value - low[i - 1]
            // A clear step up from the previous frame, above the running
            // average, and at least three frames after the last beat.
            if (rising > 0.05f && value > average * 1.04f && i - lastBeat >= 3) {
                beats.add(i)
                lastBeat = i
            }
        }
        return beats.toIntArray()
    }

    /**
     * Beat period by autocorrelation of the rising energy across all bands.
     *
     * "The same energy is still there a few steps later" is stronger evidence
     * of a pulse than any single spike.
     */
    private fun beatLength(): Float? {
        if (print.frames < 3) return null
        val rise = FloatArray(print.frames)
        for (i in 1 until print.frames) {
            var sum = 0f
            for (band in 0 until print.bands)
                sum += (print.level(i, band) - print.level(i - 1, band)).coerceAtLeast(0f)
            rise[i] = sum / print.bands
        }
        val n = rise.size.toFloat()
        val mean = rise.sum() / n
        var power = 0f
        for (i in rise.indices) {
            rise[i] -= mean // no DC spike at lag 0
            power += rise[i] * rise[i]
        }
        power /= n
        // With a flat rise there is no pulse, and dividing by this power would blow up.
        if (power < 1e-7f) return null

        // Only search for pulses between 70 and 180 BPM.
        val fast = max(2, (60_000f / FAST_BPM / print.frameMillis).toInt())
        // Capped at a third of the song, so every lag still overlaps at least two thirds of the
        // frames.
        val slow = min(print.frames / 3, (60_000f / SLOW_BPM / print.frameMillis).toInt() + 1)
        if (slow <= fast) return null

        var bestLag = -1
        var bestScore = 0f
        for (lag in fast..slow) {
            val score = correlation(rise, power, lag) +
                // Reward the two-beat lag too: if we see every bar, prefer the
                // musical structure over the fastest possible subdivision.
                0.5f * correlation(rise, power, lag * 2)
            if (score > bestScore) { bestScore = score; bestLag = lag }
        }
        // The plain correlation must be clear on its own, without the bonus from the two-beat lag.
        if (bestLag < 0 || correlation(rise, power, bestLag) < CLEAR) return null

        // Refine to sub-frame with a parabola through the three scores around
        // the peak.
        val a = correlation(rise, power, bestLag - 1)
        val b = correlation(rise, power, bestLag)
        val c = correlation(rise, power, bestLag + 1)
        val curvature = a - 2f * b + c
        // This is the vertex of the parabola, used only when the three scores form a peak. With
        // a=0.2, b=0.5 and c=0.4, the offset is 0.25.
        val offset = if (curvature < 0f) (0.5f * (a - c) / curvature).coerceIn(-0.5f, 0.5f) else 0f
        return (bestLag + offset) * print.frameMillis
    }

    private fun correlation(rise: FloatArray, power: Float, lag: Int): Float {
        if (lag >= rise.size - 1) return 0f
        var sum = 0f
        for (i in 0 until rise.size - lag) sum += rise[i] * rise[i + lag]
        // Averaged over the overlapping pairs and divided by power, so lag 0 scores 1.
        return sum / (rise.size - lag) / power
    }

    /** Fractional step at a position in the song. */
    fun frameAt(millis: Float): Float = millis / print.frameMillis - 1f

    /** The position the reading for [index] was taken at. */
    fun timeOf(index: Int): Float = (index + 1) * print.frameMillis

    /** A reading at any position, moving between steps rather than jumping. */
    fun at(values: FloatArray, millis: Float, otherwise: Float): Float {
        val f = frameAt(millis)
        // Before the first reading or after the last one, there is nothing to interpolate.
        if (f < 0f || f > values.size - 1) return otherwise
        // A single reading has nothing to move toward.
        if (values.size < 2) return values[0]
        // Clamped so that values[i + 1] stays in range at the last reading, where the fraction
        // becomes 1.
        val i = f.toInt().coerceAtMost(values.size - 2).coerceAtLeast(0)
        return values[i] + (values[i + 1] - values[i]) * (f - i)
    }

    /** Beats that have passed by [millis]. */
    fun beatsUntil(millis: Float): Int {
        val f = frameAt(millis)
        // When the frame is not a beat, binarySearch returns -(insertion point) - 1. With beats
        // [3, 8, 12], frame 8 gives 2, and frame 9 also gives 2.
        val i = beats.binarySearch(f.toInt())
        return if (i < 0) -i - 1 else i + 1
    }

    /** How far into the current beat we are, or null if no beat has landed yet. */
    fun sinceBeat(millis: Float): Float? {
        val n = beatsUntil(millis)
        if (n == 0) return null
        return (millis - timeOf(beats[n - 1])).coerceAtLeast(0f)
    }

    companion object {
        /** Below this the autocorrelation found noise, not a pulse. */
        private const val CLEAR = 0.15f
        private const val FAST_BPM = 180f
        private const val SLOW_BPM = 70f
    }
}
