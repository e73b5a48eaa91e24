package at.tessera.buzzr.ui

/**
 * Index must be within items; key must give each item a distinct value.
 */
private class ThemesSheetFirstKey(
    private val key: (Any?) -> Any, private val items: List<*>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
