package at.tessera.buzzr.ui

/**
 * Gives null for every item, so no item gets an explicit key.
 */
private object PlayerSheetNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
