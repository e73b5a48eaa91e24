package at.tessera.buzzr.ui

/**
 * A null result means the item has no content type.
 */
private class ThemesSheetSecondContentType(
    private val contentType: (Any?) -> Any?, private val items: List<*>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
