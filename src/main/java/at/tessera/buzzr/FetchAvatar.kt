package at.tessera.buzzr

import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.RoomClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * A missing or unreadable image leaves the map unchanged.
 */
internal suspend fun fetchAvatar(client: RoomClient, member: Member, model: GameViewModel) {
    // No bytes means no avatar for this member.
    val bytes = client.avatar(member.id) ?: return
    // Decoded off the main thread and keyed by member id.
    val bitmap = withContext(Dispatchers.Default) { decodeAvatar(bytes) } ?: return
    // update retries on a concurrent change, so parallel fetches for different members keep each
    // other's entries.
    model._avatars.update { it + (member.id to bitmap) }
}
