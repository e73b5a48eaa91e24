package at.tessera.buzzr.music

/**
 * Was nach diesen erkannten Songs neu dazukommt: eine neue Stufe und die
 * Themen, die sich dadurch öffnen.
 */
fun Career.opens(solved: List<String?>, pools: List<SongPool>): List<Opened> {
    val after = after(solved)
    // A level entry appears only when the level actually changes.
    val level = after.level.takeIf { it != this.level }
        ?.let { Opened(it.title, "Neu: ${it.opens}") }
    val themes = pools.filter {
        // Only pools that are locked before and open after count. Charts and plain genres are left
        // out.
        cut(it) == null && after.cut(it) != null && it.id != Career.CHARTS && !Genres.of(it).isPlain
    }.map { pool ->
        val genre = Genres.of(pool)
        val have = after.genres[genre.id] ?: 0
        if (Career.needs(genre, pool) == 1) {
            // This is the position of the first solved song in this genre. It becomes null when
            // none matches.
            val at = solved.indexOf(genre.id)
            Opened(pool.title, "", at.takeIf { it >= 0 }, genre)
        } else {
            Opened(pool.title, "$have Songs aus ${genre.name} erkannt", genre = genre)
        }
    }
    return listOfNotNull(level) + themes
}
