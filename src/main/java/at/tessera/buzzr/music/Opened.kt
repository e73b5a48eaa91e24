package at.tessera.buzzr.music

/** Etwas Geöffnetes mit Titel und Beschreibung. */
data class Opened(
    val title: String,
    val detail: String,
    /** Ein zugehöriges Lied, falls vorhanden. */
    val song: Int? = null,
    /** Ein zugehöriges Genre, falls vorhanden. */
    val genre: Genre? = null,
)
