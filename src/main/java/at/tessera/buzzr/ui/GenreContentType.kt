package at.tessera.buzzr.ui

import at.tessera.buzzr.music.SongPool

/**
 * Same index-to-item lookup as the key mapper, but the content type may be null.
 */
private class GenreContentType(
    private val contentType: (SongPool) -> Any?,
    private val items: List<SongPool>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
