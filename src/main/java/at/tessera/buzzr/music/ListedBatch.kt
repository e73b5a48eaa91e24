/*
 * Fetches each listed track of a batch concurrently; results keep batch order, with null where a
 * fetch failed.
 */
package at.tessera.buzzr.music

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun DeezerSource.listedBatch(batch: List<DeezerSource.Companion.Listed>): List<String?> =
    coroutineScope { batch.map { async { listedSong(it) } }.awaitAll() }
