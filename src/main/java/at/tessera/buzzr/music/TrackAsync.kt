/*
 * Returns DeezerSource.track's result for the id, letting any exception propagate unchanged.
 */
package at.tessera.buzzr.music

internal suspend fun trackAsync(id: Long): String = DeezerSource.track(id)
