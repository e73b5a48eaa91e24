package at.tessera.buzzr.ui

import at.tessera.buzzr.music.SongPool

/**
 * Maps a list index to the key of the item at that index; an index outside items throws.
 */
private class GenreItemKey(
    private val key: (SongPool) -> Any,
    private val items: List<SongPool>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
