package at.tessera.buzzr.ui

/**
 * Gives null for any argument; the Nothing? result fits any nullable-result slot.
 */
private object GenreNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
