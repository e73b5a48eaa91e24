package at.tessera.buzzr.music

/**
 * Dein Stand: wie viele Songs du erkannt hast, insgesamt und je Genre.
 */
data class Career(val solved: Int = 0, val genres: Map<String, Int> = emptyMap()) {

    val level: Level get() = Level.of(solved)

    /** Der Stand nach diesen erkannten Songs; jeder zählt für sein Genre mit. */
    fun after(more: List<String?>): Career {
        var g = genres
        for (genre in more.filterNotNull()) {
            g = g + (genre to (g[genre] ?: 0) + 1)
        }
        // Each entry adds one to solved and one to its genre, so duplicates count twice. Example:
        // {rock=2} plus [rock, rock] gives rock=4 and solved+2.
        return Career(solved + more.size, g)
    }

    /**
     * Was du von diesem Thema siehst: deine Stufe setzt die Obergrenze, was du
     * selbst im Genre erkannt hast, sagt, wie viel davon offen ist.
     */
    fun cut(pool: SongPool): Cut? {
        // Thresholds are tested from highest to lowest, so the largest reached Top wins.
        if (pool.id == CHARTS) return when {
            solved >= Level.CHARTS_100.from -> Cut.Top(100)
            solved >= Level.CHARTS_50.from -> Cut.Top(50)
            solved >= Level.CHARTS_25.from -> Cut.Top(25)
            solved >= Level.CHARTS_10.from -> Cut.Top(10)
            else -> null
        }
        val genre = Genres.of(pool)
        if (!genre.isPlain) {
            val have = genres[genre.id] ?: 0
            val need = needs(genre, pool)
            return when {
                // Example with need 1: have 0 gives null, 1..10 gives Half, and 11 or more gives
                // All.
                have < need -> null
                have < need + 10 -> Cut.Half
                else -> Cut.All
            }
        }
        val deep = solved >= Level.LEGEND.from
        return when {
            // Das erste Thema ist von Anfang an zu einem Drittel offen.
            pool.title == FIRST_THEME -> when {
                solved < Level.EARWORM.from -> Cut.Third
                deep -> Cut.All
                else -> Cut.Half
            }
            pool.shelf == SongPool.STARTERS -> when {
                solved < Level.EARWORM.from -> null
                deep -> Cut.All
                else -> Cut.Half
            }
            pool.shelf == FAMILY -> Cut.All
            solved >= Level.EARWORM.from -> Cut.All
            else -> null
        }
    }

    /** Wofür noch eine Erkennung fehlt. null: hast du schon. */
    fun missing(pool: SongPool): String? {
        // Open pools return null, so a message is only built for locked pools.
        if (cut(pool) != null) return null
        if (pool.id == CHARTS) return "ab ${Level.CHARTS_10.from} erkannten Songs"
        val genre = Genres.of(pool)
        if (genre.isPlain) return "ab ${Level.EARWORM.from} erkannten Songs"
        val need = needs(genre, pool)
        val name = genre.name
        return when (need) {
            1 -> "Erkenne einen Song aus $name, dann ist es offen"
            else -> "ab $need Songs aus $name"
        }
    }

    companion object {
        const val CHARTS = "chart:0"

        private const val FAMILY = "Film & Familie"
        const val FIRST_THEME = "Hits, die jeder kennt"

        /** Wie viele Songs aus dem Genre ein Thema öffnen. */
        const val FRESH = 10
        const val LATER = 10
        const val NICHE = 25

        /**
         * niche is tested before later, so a title in both needs NICHE.
         */
        fun needs(genre: Genre, pool: SongPool): Int = when (pool.title) {
            in genre.niche -> NICHE
            in genre.later -> LATER
            else -> 1
        }
    }
}
