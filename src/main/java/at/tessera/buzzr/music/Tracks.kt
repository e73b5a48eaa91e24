/*
 * Fetches all ids concurrently, then passes the responses, in id order, through tracksOf and
 * parseSongs; any failed fetch fails the whole call.
 */
package at.tessera.buzzr.music

import at.tessera.buzzr.game.Challenge

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun DeezerSource.Companion.tracks(ids: List<Long>): List<Challenge.Song> = coroutineScope {
    parseSongs(tracksOf(ids.map { async { trackAsync(it) } }.awaitAll()))
}
