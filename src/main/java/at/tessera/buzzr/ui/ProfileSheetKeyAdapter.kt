package at.tessera.buzzr.ui

/**
 * Looks up items[index] and applies key; out-of-range index throws.
 */
private class ProfileSheetKeyAdapter(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
