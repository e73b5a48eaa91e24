package at.tessera.buzzr.ui

/**
 * Maps a list index to its item's content type; index must be within items.
 */
private class PlayerSheetContentTypeAdapter(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
