/*
 * Value-compared record where only trackId is required; song, game and millis may be null, and
 * firstAt defaults to null.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.room.ProfileGame
import at.tessera.buzzr.room.ProfileSong

internal data class OpenedSong(
    val trackId: Long,
    val song: ProfileSong?,
    val game: ProfileGame?,
    val millis: Int?,
    val firstAt: String? = null,
)
