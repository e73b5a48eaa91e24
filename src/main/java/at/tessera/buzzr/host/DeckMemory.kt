package at.tessera.buzzr.host

/**
 * Where each deck remembers the clips it has played.
 */

interface DeckMemory {
    /** The clip names remembered for [deck]. */
    fun load(deck: String): List<String>

    /** Remember [clips] for [deck]. */
    fun save(deck: String, clips: List<String>)
}
