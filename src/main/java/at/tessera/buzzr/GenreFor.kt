package at.tessera.buzzr

import android.util.Log

import at.tessera.buzzr.music.DeezerSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/** Asks Deezer for the album's genre and stores it for the song; on failure the
 *  song is forgotten as asked, so it can be tried again. */
internal suspend fun GameViewModel.genreFor(album: Long, songId: Long) {
    // Cancellation is rethrown so it still stops the coroutine and does not unmark the song; a
    // null genre stores nothing and leaves the song marked as asked.
    try { DeezerSource.albumGenre(album)?.let { g -> _songGenres.update { it + (songId to g) } } }
    catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { genreAsked -= songId; Log.w("buzzr-heard", "helix: no genre for album $album: ${e.message}") }
}
