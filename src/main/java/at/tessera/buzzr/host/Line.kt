package at.tessera.buzzr.host

/**
 * One line of the host: a clip, the words it carries, and — in the rare
 * case where the words carry a someone's name — the mark behind which the
 * name comes from the screen and not from the clip.
 */
data class Line(val clip: String, val text: String) {

    /** A someone's name opens this line, carried by the mark. */
    val callsName: Boolean get() = text.startsWith(NAME)

    /**
     * The mark includes its period and space: "{name}. Well done" calls a name, "{name}, well
     * done" does not.
     */
    companion object {
        /** Where the name goes when a phrasing opens with it. */
        const val NAME = "{name}. "
    }
}
