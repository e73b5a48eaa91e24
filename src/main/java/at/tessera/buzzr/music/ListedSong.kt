/*
 * Fetches one listed track by its id; any Throwable, cancellation included, becomes null.
 */
package at.tessera.buzzr.music

internal suspend fun DeezerSource.listedSong(listed: DeezerSource.Companion.Listed): String? =
    try { DeezerSource.track(listed.trackId) } catch (e: Throwable) { null }
