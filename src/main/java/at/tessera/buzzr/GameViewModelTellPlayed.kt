package at.tessera.buzzr

import android.util.Log

import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink

/** Tell the shared room that the current challenge has been played, fire-and-forget. */
internal suspend fun tellPlayed(room: RoomLink) {
    // A failure is only logged, so the caller goes on either way.
    runCatching { RoomClient(room).played() }
        .onFailure { Log.w("buzzr-heard", "room: played not told: ${it.message}") }
}
