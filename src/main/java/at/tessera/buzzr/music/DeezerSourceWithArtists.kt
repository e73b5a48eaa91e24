package at.tessera.buzzr.music

import at.tessera.buzzr.game.Challenge
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** The song list with each song's guest artists filled in. Songs whose track
 *  can't be read are kept as-is; a song with a blocked guest is dropped. */
internal suspend fun withArtists(songs: List<Challenge.Song>): List<Challenge.Song> = coroutineScope {
    songs.map { song ->
        async {
            // Songs without a track id pass through unchanged.
            val trackId = song.trackId ?: return@async song
            // A failed read, unparsable body or "error" field also leaves the song unchanged.
            val guests = runCatching {
                val body = JSONObject(DeezerSource.track(trackId))
                if (!body.has("error")) DeezerSource.guestsOf(body, song.artist) else null
            }.getOrNull() ?: return@async song
            // One blocked guest drops the whole song; the null is filtered out below.
            if (guests.any { DeezerSource.isBlocked(it, "") }) null
            else song.copy(guests = guests)
        }
    }.awaitAll().filterNotNull()
}
