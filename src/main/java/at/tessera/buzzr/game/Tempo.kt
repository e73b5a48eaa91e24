package at.tessera.buzzr.game

/**
 * Tempo classes: how fast a title recognition came in, by the buzz time in milliseconds.
 * The first class whose maximum is not exceeded applies.
 */
enum class Tempo(val maxMillis: Int, val icon: String, val label: String) {
    ON_FIRE(2500, "🔥", "ON FIRE"),
    DAMN_FAST(5000, "⚡", "DAMN FAST"),
    QUICK(9000, "💨", "Flott"),
    SOLID(18000, "👌", "Solide"),
    JUST(Int.MAX_VALUE, "🐢", "Gerade noch");

    companion object {
        /**
         * Inclusive bounds checked in order: 5000 is DAMN_FAST, 5001 is QUICK; JUST catches every
         * Int.
         */
        fun of(atMillis: Int): Tempo = entries.first { atMillis <= it.maxMillis }

        /**
         * Buzz timing of the solver of the current song challenge, if available.
         * Null for non-song challenges, outside the REVEALED phase, or if no timestamp is present.
         */
        fun solveMillis(state: GameState, notes: List<BuzzTime>): Int? {
            if (state.phase != Phase.REVEALED || state.challenge !is Challenge.Song) return null
            val winner = state.solvedBy ?: return null
            // Keys the current song by played.size, valid only while it is not yet in played.
            val songIndex = state.played.size
            return notes.lastOrNull { it.song == songIndex && it.playerId == winner }?.atMillis
        }
    }
}
