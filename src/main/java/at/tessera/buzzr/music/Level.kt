/*
 * Ranks players by solved count. Entries must stay ordered by rising `from`, because `of` takes
 * the last one reached; for example, 45 gives CHARTS_25.
 */
package at.tessera.buzzr.music

enum class Level(val from: Int, val title: String, val opens: String) {
    NEWCOMER(0, "Newcomer", "Hits, die jeder kennt"),
    EARWORM(10, "Earworm", "mehr Hits und die Jahrzehnte"),
    CHARTS_10(20, "Chart Fan", "Charts Top 10"),
    CHARTS_25(40, "Hit Hunter", "Charts Top 25"),
    CHARTS_50(60, "Crate Digger", "Charts Top 50"),
    CHARTS_100(90, "Music Brain", "Charts Top 100"),
    /**
     * A negative count reaches no threshold, so `of` throws.
     */
    LEGEND(150, "Hall of Fame", "alles, auch das Schwere");

    /**
     * This is null for LEGEND, the final entry.
     */
    val next: Level? get() = entries.getOrNull(ordinal + 1)

    companion object {
        /** Das höchste Level, dessen Schwelle [solved] erreicht. */
        fun of(solved: Int): Level = entries.last { solved >= it.from }
    }
}
