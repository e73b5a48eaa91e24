package at.tessera.buzzr.game

/**
 * A buzz placed at a moment inside a song.
 */
interface BuzzTime {
    val playerId: Int
    val song: Int
    /**
     * Offset from the song's start.
     */
    val atMillis: Int
}
