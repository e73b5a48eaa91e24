package at.tessera.buzzr.ui

/** State of the buzzer link. */
enum class BuzzerLink {
    /**
     * This enum is public, so adding a value breaks exhaustive when expressions over it.
     */
    CONNECTED,

    SEEKING,

    FAILED,
}
