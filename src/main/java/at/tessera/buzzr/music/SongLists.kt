/*
 * Fetches every page URL for a pool in parallel, keeping URL order; a failing first page cancels
 * the other fetches and fails the call.
 */
package at.tessera.buzzr.music

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun DeezerSource.songLists(pool: SongPool): List<String?> = coroutineScope {
    DeezerSource.urlsFor(pool).mapIndexed { index, url -> async { fetchSongPage(index, url) } }.awaitAll()
}
