package at.tessera.buzzr.ui

/**
 * Index must be within items; a null result means the item has no content type.
 */
private class ThemesSheetFirstContentType(
    private val contentType: (Any?) -> Any?, private val items: List<*>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
