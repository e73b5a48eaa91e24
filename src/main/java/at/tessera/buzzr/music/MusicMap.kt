package at.tessera.buzzr.music

/**
 * Die Genre-Karte: Spots nach Jahrzehnt und Spalte, mit ihrer Herkunft.
 */
object MusicMap {
    /** Beschriftungen der Spalten, gleiche Reihenfolge wie `Spot.column`. */
    val columns = listOf("Wurzeln", "Soul", "Rock", "Pop & Punk", "Tanz & Reggae")

    val spots: List<Spot> = listOf(
        Spot("jazz", era = 1920, column = 0),
        Spot("country", era = 1930, column = 0),
        Spot("schlager", era = 1950, column = 0),
        Spot("rnb", era = 1950, column = 1, from = listOf("jazz")),
        Spot("rock", era = 1950, column = 2, from = listOf("jazz", "country")),
        Spot("pop", era = 1960, column = 3, from = listOf("rock", "rnb")),
        Spot("reggae", era = 1960, column = 4),
        Spot("funk", era = 1970, column = 1, from = listOf("rnb")),
        Spot("metal", era = 1970, column = 2, from = listOf("rock")),
        Spot("punk", era = 1970, column = 3, from = listOf("rock")),
        Spot("hiphop", era = 1980, column = 1, from = listOf("funk")),
        Spot("indie", era = 1980, column = 2, from = listOf("punk")),
        Spot("electro", era = 1980, column = 4, from = listOf("funk")),
    )

    /** Die Jahrzehnte von alt nach jung. */
    fun eras(spots: List<Spot> = this.spots): List<Int> = spots.map { it.era }.distinct().sorted()

    /**
     * Widersprüche der Karte: ein Genre ohne Spot, ein Spot ohne Genre, ein Genre doppelt, zwei Spots am selben Ort,
     * eine Spalte außerhalb des Rasters, eine Herkunft ohne Spot oder eine, die nicht älter ist.
     */
    fun faults(spots: List<Spot>, genres: List<String>): List<String> {
        // Spots are grouped by genre; for a doubled genre, only the first spot serves as origin
        // below.
        val seen = spots.groupBy { it.genre }
        val out = mutableListOf<String>()
        for (g in genres) if (g !in seen) out += "$g has no spot"
        for (g in seen.keys - genres.toSet()) out += "$g is no genre"
        for ((g, _) in seen.filter { it.value.size > 1 }) out += "$g stands twice"
        // Each place shared by several spots yields one message naming all of them.
        for ((_, s) in spots.groupBy { it.era to it.column }.filter { it.value.size > 1 }) {
            out += "${s.joinToString(" and ") { it.genre }} share a spot"
        }
        val width = columns.size
        // With five labels, valid columns run from 0 to 4.
        for (s in spots.filter { it.column !in 0 until width }) out += "${s.genre} stands in no column"
        for (s in spots) for (from in s.from) {
            val src = seen[from]?.firstOrNull()
            when {
                src == null -> out += "${s.genre} descends from $from, which has no spot"
                // The same decade also counts: a spot from 1950 cannot descend from another 1950
                // spot.
                src.era >= s.era -> out += "${s.genre} is not younger than $from"
                else -> {}
            }
        }
        // An empty list means the map has no contradictions.
        return out
    }

    /**
     * Zielmarken für ein Genre: immer `1`, dazu `10` wenn es spätere Lieder gibt und `25` wenn es Nischenlieder gibt.
     */
    fun steps(genre: Genre): List<Int> = buildList {
        // Marks stay ascending because towards takes the first one above the count: with 1 and 10,
        // a count of 4 gives 0.4.
        add(1)
        if (genre.later.isNotEmpty()) add(Career.LATER)
        if (genre.niche.isNotEmpty()) add(Career.NICHE)
    }

    /** Anteil von [count] an der nächsten Marke darüber; 1, wenn alle Marken erreicht sind. */
    fun towards(count: Int, steps: List<Int>): Float = steps.firstOrNull { it > count }
        ?.let { count.toFloat() / it }
        ?: 1f
}
