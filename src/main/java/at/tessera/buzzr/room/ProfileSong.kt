/*
 * Describes a played track by id; its other details may be missing.
 */
package at.tessera.buzzr.room

data class ProfileSong(
    val trackId: Long,
    val title: String?,
    val artist: String?,
    val albumId: Long?,
    val album: String? = null,
    val genre: String? = null,
)
