/*
 * Holds one past game of a profile with its place, points and songs played.
 */
package at.tessera.buzzr.room

data class ProfileGame(
    val at: String,
    val place: Int,
    val players: Int,
    val points: Int,
    val songs: List<ProfileSong>,
    val fellows: List<Fellow> = emptyList(),
    val table: GameTable? = null,
)
