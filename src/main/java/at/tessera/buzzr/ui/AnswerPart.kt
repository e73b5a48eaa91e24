package at.tessera.buzzr.ui

/** A part of the answer, with the name it is shown under. */
internal enum class AnswerPart(val named: String) {
    /**
     * These names are shown to players, so renaming one changes the visible label.
     */
    TITLE("Titel"),
    ARTIST("Interpret"),
    FILM("Film"),
}
