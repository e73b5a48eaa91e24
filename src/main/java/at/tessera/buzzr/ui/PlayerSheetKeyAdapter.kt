package at.tessera.buzzr.ui

/**
 * Maps a list index to its item's key; index must be within items.
 */
private class PlayerSheetKeyAdapter(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
