package at.tessera.buzzr

import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GameViewModel.fetchNameClips(client: RoomClient, member: Member, room: RoomLink, seat: String) {
    // A missing clip leaves everything as it is.
    val raw = client.nameClip(member.id) ?: return
    // The clip is stale if the room or the member's seat changed while it loaded.
    if (_setup.value.room != room || seatOf(member) != seat) return
    // Applying the clip runs on the IO dispatcher.
    withContext(Dispatchers.IO) { applyNameClip(seat, raw) }
}
