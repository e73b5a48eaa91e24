package at.tessera.buzzr.room

/**
 * The table behind the scoreboard: the seats and the songs played.
 *
 * Each song carries its buzzes: when a seat buzzed (`atMillis`),
 * whether the answer was [Buzz.right] or [Buzz.half], and whose
 * buzzer struck (`seat`).
 */
data class GameTable(val seats: List<Seat>, val songs: List<Song>) {
    /** Someone at the table, with their place and points. */
    data class Seat(val name: String?, val place: Int, val points: Int, val you: Boolean, val key: String?)

    /** One clicked moment of a song. */
    data class Buzz(val seat: Int, val atMillis: Int, val right: Boolean, val half: Boolean)

    /** One song played at the table, with its optional [by] seat
     *  and its buzzes. */
    data class Song(val trackId: Long, val title: String?, val artist: String?,
                    val albumId: Long?, val theme: String?, val by: Int?, val buzzes: List<Buzz>)
}
