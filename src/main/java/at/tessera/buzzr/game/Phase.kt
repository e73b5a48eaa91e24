package at.tessera.buzzr.game

/** Game phases of the host loop. */
enum class Phase {
    /** Waiting for a challenge. */
    READY,

    /** Challenge open for buzzers. */
    OPEN,

    /** A player buzzed in and is answering. */
    BUZZED,

    /** Answer revealed. */
    REVEALED,

    /** Round finished. */
    ROUND_END,

    /** Finale is about to begin. */
    FINALE_INTRO,

    /** Game over. */
    GAME_END,
}
