package at.tessera.buzzr.buzzer

/**
 * Die Rollen, nach denen die LED-Programme eines Buzzers benannt sind; [key] ist der Name
 * in der Beschreibung des Buzzers.
 */
enum class LedRole(val key: String) {
    IDLE("idle"),
    ARMED("armed"),
    COUNTDOWN("countdown"),
    BUZZED("buzzed"),
    LOCKED("locked"),
    RIGHT("right"),
    WRONG("wrong");

    companion object {
        /**
         * Exact, case-sensitive match; an unknown or empty key gives null.
         */
        fun of(key: String): LedRole? = entries.firstOrNull { it.key == key }
    }
}
