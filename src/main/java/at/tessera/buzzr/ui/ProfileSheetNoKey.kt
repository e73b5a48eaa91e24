package at.tessera.buzzr.ui

/**
 * Returns null for any item, so no explicit key is given.
 */
private object ProfileSheetNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
