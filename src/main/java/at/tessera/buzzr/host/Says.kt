package at.tessera.buzzr.host

/**
 * Eine Ansage: Stimmung, Zeile, Clip und optional ein Name.
 */
data class Says(val mood: Mood, val line: String, val id: Int, val clip: String, val name: String?)
