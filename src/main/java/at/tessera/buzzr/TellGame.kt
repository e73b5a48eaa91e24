package at.tessera.buzzr

import android.util.Log
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.room.Buzzed
import at.tessera.buzzr.room.GameReport
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Aus einem gespielten Spiel den [GameReport] bauen und ihn einmal an den Raum
 * geben. Vorher werden die fehlenden Genres der geloesten Songs bei Deezer
 * nachgeschlagen, aber hoechstens fuenf Sekunden lang darauf gewartet.
 * Ein Fehler beim Melden wird nur geloggt.
 */
internal suspend fun GameViewModel.tellGame(
    state: GameState,
    members: Map<String, Member>,
    setup: SetupState,
    buzzed: List<Buzzed>,
    room: RoomLink
) {
    // Only solved songs count; other challenge kinds are dropped.
    val songs = state.played.mapNotNull { it.takeIf { p -> p.solvedBy != null }?.challenge as? Challenge.Song }
    // Several lookup coroutines may write their results at once.
    val genreOf = ConcurrentHashMap<Long, Int>()
    val gate = Semaphore(4) // hoechstens vier Anfragen zugleich
    val genres = viewModelScope.launch {
        // Genres already known from _songGenres are filled in first, so the filter below asks
        // Deezer only for the rest.
        songs.forEach { song -> song.trackId?.let { _songGenres.value[it]?.let { g -> genreOf[it] = g } } }
        songs
            .filter { it.trackId != null && it.albumId != null && !genreOf.containsKey(it.trackId!!) }
            .distinctBy { it.trackId }
            .map { song ->
                launch {
                    gate.withPermit {
                        try {
                            DeezerSource.albumGenre(song.albumId!!)?.let { genreOf[song.trackId!!] = it }
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the lookup job actually stops the
                            // lookups instead of being logged as a failed album.
                            throw e
                        } catch (e: Exception) {
                            Log.w("buzzr-heard", "career: no genre for album ${song.albumId}: ${e.message}")
                        }
                    }
                }
            }
            .joinAll()
    }
    // join() returns Unit, so null can only mean the five seconds ran out.
    val wait = withTimeoutOrNull(5000L) {
        genres.join()
    }
    // Launched in viewModelScope, the lookup job is not cancelled by the timeout, so it is
    // cancelled here explicitly; genres found so far are still used below.
    if (wait == null) {
        // Zu lange: ohne die noch fehlenden Genres melden.
        genres.cancel()
    }
    // Genre-Id eines Songs aus dem nachgeschlagenen Genre und dem Thema
    fun genre(song: Challenge.Song) = Genres.counted(
        song.trackId?.let { genreOf[it] }, song.theme
    )?.id
    _opened.value = openedBy(state, members, setup.pools) { genre(it) }
    val call = GameReport.of(UUID.randomUUID().toString(), state, ::genre, { song -> themeIdOf(setup.pools, song) }, buzzed) { player ->
        members[player.name]?.id
    } ?: return   // kein Bericht: nichts zu melden
    try {
        RoomClient(room).game(call)
    } catch (e: Throwable) {
        Log.w("buzzr-heard", "room: game not told: ${e.message}")
    }
}
