package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.OwnLine
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import java.util.concurrent.CancellationException

/** Asks the room for the member's own line; null when the request fails. */
internal suspend fun askOwnLine(
    room: RoomLink,
    member: Member,
): OwnLine? = try {
    RoomClient(room).ownLine(member.id)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Log.w("buzzr-heard", "own line: ${e.message}")
    null
}
