package at.tessera.buzzr.buzzer

/**
 * Ein Tastendruck an einem Buzzer, wie die App ihn bekommt.
 */
data class BuzzEvent(val buzzerId: String, val button: Int = 0, val kind: PressKind = PressKind.DOWN) {
    /** Taste 0 gedrückt: der Buzz. */
    val isBuzz get() = button == 0 && kind == PressKind.DOWN
}
