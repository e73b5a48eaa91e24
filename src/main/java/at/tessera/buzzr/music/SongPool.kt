/*
 * Plain value holding a pool's id and title plus display data; every other field has a default, so
 * id and title alone build a pool.
 */
package at.tessera.buzzr.music

/**
 * A song pool with the data shown for it.
 */
data class SongPool(
    val id: String,
    val title: String,
    val icon: String = "🎵",
    val films: Boolean = false,
    val shelf: String = "",
    val taste: String = "",
    val covers: List<Long> = emptyList(),
    val songs: Int = 0,
    val more: List<String> = emptyList(),
) {
    companion object {
        const val STARTERS = "Zum Einstieg"
    }
}
