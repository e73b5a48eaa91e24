package at.tessera.buzzr

import android.app.Application
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.host.NameClips
import at.tessera.buzzr.host.Says
import at.tessera.buzzr.music.Career
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.MusicSource
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.Board
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.PlayerProfile
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import at.tessera.sdk.login.TesseraAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is an excerpt of the class GameViewModel. It covers the welcome sequence,
// opening and entering rooms, and loading avatars and name clips for the joined players.
// Members used here but declared elsewhere in the class:
//   private fun getHostId(): String
//   private fun seatOf(member: Member): String?
//   private fun idle()
//   private fun comment(says: Says)
class GameViewModel(app: Application) : AndroidViewModel(app) {

    private var greeted = false

    /** A room link that came in during the welcome, entered once it is over. */
    private var heldRoom: String? = null

    /** A room and host that came in during the welcome, used once it is over. */
    private var heldSeat: Pair<RoomLink, String>? = null

    private var recountFailed = 0
    private var recountLooked = false
    private var roomJob: Job? = null
    private var welcomeJob: Job? = null

    private val music: MusicSource = DeezerSource()

    private val _setup: MutableStateFlow<SetupState>
    private val _game: MutableStateFlow<GameState?>
    private val _notice: MutableStateFlow<String?>
    private val voice: BuzzrVoice
    private val sentOut: MutableSet<String>

    /** The room this device keeps: its code, token and host. */
    private val keptRoom: SharedPreferences

    private val account: StateFlow<TesseraAccount?>
    private val _welcome: MutableStateFlow<Welcome?>
    private val _avatars: MutableStateFlow<Map<String, ImageBitmap>>
    val avatars: StateFlow<Map<String, ImageBitmap>>
    private val avatarAsked: MutableSet<String>
    private val nameClips: NameClips
    private val nameAsked: MutableSet<String>
    private val ownLines: NameClips
    private val ownLineAsked: MutableSet<String>
    private val _shown: MutableStateFlow<Boolean>
    private val _practising: MutableStateFlow<Boolean>

    fun skipWelcome() {
        // Skipping only works while the welcome talks, never during practice.
        if (_welcome.value == Welcome.TALKING && !_practising.value) {
            welcomeJob?.cancel()
            voice.stop()
            finishWelcome()
        }
    }

    private fun take(turn: FirstStart.Turn, name: String = "") {
        welcomeJob?.cancel()
        // A STAY turn leaves the welcome state as it is.
        if (turn.then != FirstStart.Then.STAY) {
            _welcome.value = Welcome.TALKING
        }
        welcomeJob = viewModelScope.launch {
            sayInFront { turn.says(name) }
        }
    }

    /** Says the line while the screen is shown, and again if it was hidden meanwhile. */
    private suspend fun sayInFront(line: () -> Says) {
        do {
            // Waits until the screen is shown before speaking, and the loop speaks the line again
            // if the screen was hidden while it played.
            _shown.first { it }
            comment(line())
            untilSaid()
        } while (!_shown.value)
    }

    /** Gives the voice a moment to start, then waits until it is quiet. */
    private suspend fun untilSaid() {
        // Without this pause the speaking flag may still be false from before, and the wait below
        // would end at once.
        delay(700L)
        voice.speaking.first { !it }
    }

    private fun finishWelcome() {
        _welcome.value = null
        greeted = true
        idle()
        takeHeldRoom()
    }

    private fun takeHeldRoom() {
        // The held seat is used only when an account is signed in. The held room link below is
        // entered either way.
        heldSeat?.let { (link, host) ->
            heldSeat = null
            if (account.value != null) {
                useRoom(link, host)
            }
        }
        val room = heldRoom ?: return
        heldRoom = null
        enterRoom(room)
    }

    private fun dropHostRoom() {
        val hostId = getHostId()
        // Cleared first, so openOwnRoom opens a new room rather than reopening this one.
        keptRoom.edit().clear().apply()
        roomJob?.cancel()
        _setup.update { state ->
            val key = state.members.entries.firstOrNull { it.value.id == hostId }?.key
            // Names and colors are parallel lists, so the host's color goes at the same index. An
            // index of -1 means the host has no seat and both lists stay as they are.
            val index = state.names.indexOf(key)
            state.copy(
                names = if (index < 0) state.names else state.names - key!!,
                colors = if (index < 0) state.colors else state.colors.filterIndexed { i, _ -> i != index },
                room = null,
                members = emptyMap(),
            )
        }
        // Works only because room was set to null above; openOwnRoom returns early while a room is
        // set.
        openOwnRoom()
    }

    /** Reopens the kept room, or opens a new one. */
    fun openOwnRoom() {
        // A room is opened only before a game and while no room is set.
        if (_game.value != null || _setup.value.room != null) return
        val link = RoomLink.of(keptRoom.getString("code", "") ?: "", keptRoom.getString("token", "") ?: "")
        if (link != null) {
            useRoom(link)
            return
        }
        _setup.update { it.copy(linkError = null) }
        viewModelScope.launch {
            try {
                useRoom(RoomLink.open())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("buzzr-heard", "own room: ${e.message}")
                // A message that starts with "HTTP" is replaced by the generic text.
                _setup.update {
                    it.copy(
                        linkError = e.message?.takeIf { m -> !m.startsWith("HTTP") }
                            ?: "Keine Verbindung.",
                    )
                }
            }
        }
    }

    fun enterRoom(link: String) {
        val room = RoomLink.parse(link) ?: run {
            _notice.value = "Dieser Link öffnet keinen Raum."
            return
        }
        // During the welcome or practice only the last link is held, and an earlier one is
        // dropped.
        if (_welcome.value == null && !_practising.value) {
            if (_game.value != null) {
                _notice.value = "Ein Raum lässt sich nur vor dem Spiel öffnen."
                return
            }
            useRoom(room)
            return
        }
        // Entered once the welcome is over.
        heldRoom = link
    }

    private fun useRoom(room: RoomLink, host: String? = null) {
        // The same room again keeps its members and caches.
        if (room == _setup.value.room) return
        // The kept host only counts for the kept room.
        val hostId = host ?: getHostId().takeIf { room.code == keptRoom.getString("code", null) }
        // A null host removes the "host" key, so the kept room holds no host.
        keptRoom.edit().clear()
            .putString("code", room.code)
            .putString("token", room.token)
            .putString("host", hostId)
            .apply()
        // All per-room caches are reset, so the new room's players are asked again.
        sentOut.clear()
        avatarAsked.clear()
        _avatars.value = emptyMap()
        nameAsked.clear()
        nameClips.clear()
        ownLineAsked.clear()
        ownLines.clear()
        _setup.update {
            it.copy(room = room, members = emptyMap(), linkError = null, host = hostId)
        }
        recountLooked = false
        recountFailed = 0
        // The collector of the previous room stops, so its joins can no longer fill the new
        // caches.
        roomJob?.cancel()
        roomJob = viewModelScope.launch {
            val client = RoomClient(room)
            // Each join list may repeat players; the asked sets below keep one request per player.
            client.joins().collect { joined ->
                fetchAvatars(client, joined)
                fetchNameClips(client, room, joined)
            }
        }
    }

    suspend fun playerProfile(key: String): PlayerProfile? {
        val room = _setup.value.room ?: return null
        return RoomClient(room).playerProfile(key)
    }

    suspend fun playerAvatar(key: String): ImageBitmap? {
        val room = _setup.value.room ?: return null
        val bytes = RoomClient(room).playerAvatar(key) ?: return null
        return withContext(Dispatchers.Default) {
            // Undecodable bytes give null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }

    suspend fun board(themes: List<String>): Board? {
        val room = _setup.value.room ?: return null
        return RoomClient(room).board(themes)
    }

    val themes: List<SongPool>
        get() = music.pools

    fun openThemes(career: Career): List<SongPool> =
        music.pools.filter { career.cut(it) != null }

    /** Asks once per player for the avatar of each joined player who has one. */
    private fun fetchAvatars(client: RoomClient, joined: List<Member>) {
        for (member in joined) {
            // Marked before the request, so a failed fetch is not tried again for this room.
            if (member.avatar && avatarAsked.add(member.id)) {
                viewModelScope.launch {
                    val bytes = client.playerAvatar(member.id) ?: return@launch
                    val image = withContext(Dispatchers.Default) {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    } ?: return@launch
                    _avatars.update { it + (member.id to image) }
                }
            }
        }
    }

    /** Asks once per player for the name clip of each seated player who has one. */
    private fun fetchNameClips(client: RoomClient, room: RoomLink, joined: List<Member>) {
        for (member in joined) {
            if (member.nameClip) {
                // An unseated player is not marked as asked, so a later join list asks again once
                // the player has a seat.
                val seat = seatOf(member) ?: continue
                if (nameAsked.add(member.id)) {
                    viewModelScope.launch {
                        val clip = client.nameClip(member.id) ?: return@launch
                        // The clip is dropped if the room changed while it was loading.
                        if (_setup.value.room == room) nameClips.put(seat, clip)
                    }
                }
            }
        }
    }
}
