package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.room.ProfileSong
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Looks up one song's genre while holding a permit of [lookups], recording the genre id in
 * [found] or the song in [none] when no genre matches.
 */
internal suspend fun recountSong(
    lookups: Semaphore,
    song: ProfileSong,
    found: ConcurrentHashMap<Long, String>,
    none: ConcurrentHashMap.KeySetView<Long, Boolean>,
) {
    // The permit caps how many songs are looked up at once across concurrent calls.
    lookups.withPermit {
        try {
            // Falls back to the track's album when the profile has none.
            val albumId = song.albumId ?: DeezerSource.trackAlbum(song.trackId)
            // With no album id, the genre call is skipped and null is resolved.
            val genre = albumId?.let { DeezerSource.albumGenre(it) }
            val resolved = Genres.ofDeezer(genre)
            // A song ends up in found or none, or in neither when a lookup throws.
            if (resolved != null) found[song.trackId] = resolved.id else none.add(song.trackId)
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the recount stops this lookup
            // instead of being logged as a missing genre.
            throw e
        } catch (e: Exception) {
            // A failed lookup only skips this song.
            Log.w("buzzr-heard", "recount: no genre for ${song.trackId}: ${e.message}")
        }
    }
}
