package at.tessera.buzzr

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.room.Buzzed
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.Profile
import at.tessera.buzzr.room.Recount
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Holds the match setup, buzzes and profile, and tells the room about played games and genres.
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val _setup = MutableStateFlow(SetupState())
    // The room and seat held on to, used when the setup names no room.
    private var heldSeat: Pair<RoomLink, String>? = null

    // Every buzzer press in the match.
    private val _buzzes = MutableStateFlow<List<BuzzNote>>(emptyList())
    private val _opened = MutableStateFlow<List<OpenedFor>>(emptyList())
    val opened: StateFlow<List<OpenedFor>> = _opened
    private val _profile = MutableStateFlow<Profile?>(null)
    // The room's profile as last read; null while it is being read.
    val profile: StateFlow<Profile?> = _profile

    /**
     * Keeps a second recount from running while one is still going; it is cleared in the finally
     * block, whether the recount ends, fails or is cancelled.
     */
    private var recounting = false
    // Whether this room's recount has been started; cleared again after a
    // failed profile read while fewer than three reads have failed.
    private var recountLooked = false
    // How often reading the profile for a recount has failed.
    private var recountFailed = 0
    // The songs already asked about, so a recount skips them.
    private lateinit var recountTried: SharedPreferences

    private fun tellPlayed() {
        // With neither a setup room nor a held seat, nothing is told.
        val link = _setup.value.room ?: heldSeat?.first ?: return
        viewModelScope.launch { tellPlayedNow(link) }
    }

    private fun tellGame(state: GameState) {
        // Each match starts with nothing opened.
        _opened.value = emptyList()
        val link = _setup.value.room ?: heldSeat?.first ?: return
        // The setup and buzzes are read before the launch, so the room is told them as they are
        // now.
        val setup = _setup.value
        val seats = setup.members
        val buzzed = _buzzes.value.map {
            Buzzed(it.song, it.playerId, it.atMillis, it.right, it.half)
        }
        viewModelScope.launch { tellGameNow(state, seats, setup, buzzed, link) }
    }

    /** Clears the profile and reads it afresh for the current room. */
    fun loadProfile() {
        _profile.value = null
        val link = _setup.value.room
        viewModelScope.launch { loadProfileNow(link) }
    }

    /**
     * Starts a recount when the host's career owes one. It is looked at once
     * per room; a profile that cannot be read lets it be looked at again,
     * until three reads have failed.
     */
    private fun recountFor(room: RoomLink, joined: List<Member>) {
        if (recountLooked) return
        val host = joined.find { it.id == _setup.value.hostId }
        if (!Recount.owed(host?.career)) return
        // This is set before the read starts, so a call made while the read is still running
        // starts no second recount.
        recountLooked = true
        viewModelScope.launch {
            // A failed read counts only while the room is still the same one.
            val read = runCatching { RoomClient(room).profile() }.getOrNull()
            if (read == null) {
                if (_setup.value.room == room) {
                    recountFailed += 1
                    // The first and second failures let it be looked at again; after the third, it
                    // stays set.
                    if (recountFailed < 3) recountLooked = false
                }
                return@launch
            }
            recount(room, read)
        }
    }

    /**
     * Asks about the profile's songs not yet asked about, tells the room the
     * genres found, and reads the profile again when some were counted. The
     * songs asked about are remembered so they are not asked about again.
     */
    private suspend fun recount(room: RoomLink, read: Profile) {
        if (recounting) return
        // Song ids are stored as strings, and entries that are not numbers are dropped.
        val told = recountTried.getStringSet("songs", emptySet())
            .orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
        val wanted = Recount.wanted(read, told)
        if (wanted.isEmpty()) return
        recounting = true
        try {
            // This caps the lookups at four running together.
            val gate = Semaphore(4)
            // These maps are filled from several coroutines at once.
            val found = ConcurrentHashMap<Long, String>()
            val checked = ConcurrentHashMap.newKeySet<Long>()
            try {
                // Each wanted song is asked about, at most four at a time.
                coroutineScope {
                    wanted.map { track ->
                        async {
                            gate.withPermit {
                                // One genre per artist is enough, so a song whose artist already
                                // has one is not looked up. It is still marked as checked.
                                if (track.artist.id !in found) {
                                    Taste.track(track.id)?.firstOrNull {
                                        it.genreName.isNotBlank()
                                    }?.let { found[track.artist.id] = it.genreName }
                                }
                                // A song is marked even when no genre was found, so it is not
                                // asked about again.
                                checked += track.id
                            }
                        }
                    }.forEach { it.await() }
                }
                // Remembered only once the whole history has been asked: a
                // recount stopped in the middle recounts the lot next time.
                if (checked.isNotEmpty()) {
                    // For example, told {1, 2} and checked {3} are stored as {"1", "2", "3"}.
                    recountTried.edit()
                        .putStringSet("songs", (told + checked).map { it.toString() }.toSet())
                        .apply()
                }
                // Genres go to the room only when some were found.
                if (found.isNotEmpty()) {
                    val added = RoomClient(room).genres(found).toInt()
                    Log.i(
                        "buzzr-heard",
                        "recount: ${found.size} genres told, $added counted",
                    )
                    if (added > 0) {
                        // If this read fails, the old profile stays shown.
                        runCatching { RoomClient(room).profile() }.getOrNull()
                            ?.let { _profile.value = it }
                    }
                } else {
                    Log.i(
                        "buzzr-heard",
                        "recount: ${wanted.size} asked about, Deezer names a genre of ours for none",
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on, not logged as a failure.
                throw cancelled
            } catch (failed: Exception) {
                Log.w("buzzr-heard", "recount: not told: ${failed.message}")
            }
        } finally {
            recounting = false
        }
    }
}
