package at.tessera.buzzr.music

/** Ob ein Thema offen ist, und wie viel davon, oder warum nicht. */
sealed interface Access {
    /** [through]: optional, worüber das Thema offen ist. */
    data class Open(val cut: Cut, val through: String? = null) : Access
    /**
     * A locked pool carries only a reason text, no Cut.
     */
    data class Locked(val why: String) : Access
}
