package at.tessera.buzzr.buzzer

/**
 * What a hardware button press means, by its code:
 * 0=down, 1=single, 2=double, 3=long.
 */
enum class PressKind(val code: Int) {
    DOWN(0),
    SINGLE(1),
    DOUBLE(2),
    LONG(3);

    companion object {
        /**
         * An unknown code gives null instead of throwing, so callers must handle it.
         */
        fun of(code: Int): PressKind? = entries.firstOrNull { it.code == code }
    }
}
