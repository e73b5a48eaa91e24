package at.tessera.buzzr.ui

/**
 * Looks up items[index] and applies contentType; out-of-range index throws.
 */
private class ProfileSheetContentTypeAdapter(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
