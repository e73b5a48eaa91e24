package at.tessera.buzzr.speech

import kotlin.math.max
import kotlin.math.min

/**
 * Level gate that tells speech from the room's noise floor: a level counts
 * as loud once it clears both a fixed minimum and a multiple of the
 * quietest level seen so far.
 */
class SpeechGate {
    /** Loudest level seen so far. */
    var peak: Double = 0.0
        private set

    /** Quietest level seen so far — the noise floor the "loud" threshold scales off. */
    var floor: Double = FLOOR_START
        private set

    /** True if [level] clears the adaptive threshold. Updates [peak]/[floor]. */
    fun loud(level: Double): Boolean {
        // The threshold is taken from the floor before this level lowers it. Floor 0.004 gives
        // max(0.005, 0.012) = 0.012.
        val threshold = max(MIN_LEVEL, floor * ABOVE_FLOOR)
        val isLoud = level > threshold
        // The floor only ever falls, so a room that later gets louder keeps the old, lower
        // threshold.
        floor = min(floor, level)
        peak = max(peak, level)
        return isLoud
    }

    companion object {
        const val MIN_LEVEL = 0.005
        const val ABOVE_FLOOR = 3.0
        const val FLOOR_START = 0.004
    }
}
