package at.tessera.buzzr

import at.tessera.buzzr.room.Profile
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink

/**
 * Reads the profile for [room] and recounts it. A missing room or a failed read leaves an
 * empty profile and skips the recount.
 */
private suspend fun GameViewModel.loadProfile(room: RoomLink?) {
    val profile = room?.let { link -> runCatching { RoomClient(link).profile() }.getOrNull() }
    _profile.value = profile ?: Profile(false)
    // The recount runs only after a successful read of a non-null room.
    if (room != null && profile != null) recount(room, profile)
}
