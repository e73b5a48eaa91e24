package at.tessera.buzzr.game

/**
 * Plain round; the default kind for a Round.
 */
enum class RoundKind {
    NORMAL,

    /** Tie-break round. */
    TIE_BREAK,

    /** Finale round. */
    FINALE,
}
