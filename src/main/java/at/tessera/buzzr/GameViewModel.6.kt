package at.tessera.buzzr

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.RankTime
import at.tessera.buzzr.room.RightAnswer
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import at.tessera.buzzr.room.Wav
import at.tessera.buzzr.speech.Corrections
import at.tessera.buzzr.speech.Heard
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(app: Application) : AndroidViewModel(app) {

    /** The handing-over of corrections now running. */
    private var correcting: Job? = null

    /** The fetch of the last track's ranks. */
    private var ranksJob: Job? = null

    /** A right answer still to be sent to the room. */
    private var toLeave: RightAnswer? = null

    /** A buzz time still to be sent to the room's ranking. */
    private var toRank: RankTime? = null

    private val _setup = MutableStateFlow(SetupState())

    private val _game = MutableStateFlow<GameState?>(null)

    /** Ids of members who were sent out and are not seated again. */
    private val sentOut = mutableSetOf<String>()

    /** What was heard and may be handed to the room as a correction. */
    private val corrections = Corrections(app)

    /** Avatar images, by member id. */
    private val _avatars = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())

    /** Ids of members whose own line was already asked for. */
    private val ownLineAsked = mutableSetOf<String>()

    private val _practising = MutableStateFlow(false)

    private class Answered(
        val buzz: OpenBuzz,
        val heard: Heard?,
        val samples: FloatArray?,
        val spokeAfterMillis: Int?,
    )

    private class OpenBuzz(val playerId: Int, val atMillis: Int, val clock: Long)

    /**
     * Asks the room for the member's own line, once per member, and says it
     * only if they still sit on the same seat in the same room.
     */
    internal fun sayOwnLine(room: RoomLink, member: Member, seat: String, joinedNow: Boolean) {
        // The id is marked before the fetch, so each member is asked for at most once per view
        // model, even if the answer never arrives.
        if (!ownLineAsked.add(member.id)) return
        val stillSeated = { _setup.value.room == room && seatOf(member) == seat }
        val asking = viewModelScope.async { RoomClient(room).ownLine(member.id) }
        viewModelScope.launch {
            val line = asking.await()
            // Seat and room are checked after the fetch returns, so a member who moved seats or
            // left the room in the meantime stays silent.
            if (!stillSeated()) return@launch
            playOwnLine(line, seat, joinedNow)
        }
    }

    internal fun seatOf(member: Member): String? =
        _setup.value.members.entries
            .firstOrNull { it.value.id == member.id }?.key

    fun avatarOf(player: String): ImageBitmap? =
        _setup.value.members[player]?.id?.let { _avatars.value[it] }

    /**
     * Seats the room members that are new and lets them say their line, too.
     * Members already seated keep their seat; while a game runs nobody new is seated.
     */
    internal fun seat(joined: List<Member>) {
        val seen = _game.value != null
        val landed = mutableListOf<String>()
        _setup.update { s ->
            var names = s.names
            var colors = s.colors
            val members = s.members.toMutableMap()
            for (m in joined) {
                val seat = members.entries.firstOrNull { it.value.id == m.id }?.key
                if (seat != null) {
                    // Already seated: refresh the member on their seat.
                    members[seat] = m
                    continue
                }
                // At most eight names are seated. Members who were sent out are not seated again.
                if (seen || m.id in sentOut || names.size >= 8) continue
                // The name is trimmed, loses the suffix and is cut to 16 characters; a name left
                // empty becomes "Gast".
                var base = m.name.trim().removeSuffix(".quizmaker.example").take(16)
                if (base.isEmpty()) base = "Gast"
                // A name already taken gets a number.
                val name = generateSequence(1) { it + 1 }
                    .map { if (it == 1) base else "$base $it" }
                    .first { it !in names }
                names = names + name
                // The first free colour.
                colors = colors + (0 until 8).first { it !in colors }
                members[name] = m
                landed += name
            }
            // A host who has just been seated moves to the front.
            val own = members.entries.firstOrNull { it.value.id == getHostId() }?.key
            // indexOf gives -1 when the host has no seat, and 0 when the host is already first;
            // neither case is moved.
            val now = names.indexOf(own)
            if (now > 0 && landed.contains(own)) {
                names = listOf(names[now]) + names.filterIndexed { i, _ -> i != now }
                // Colours are moved with their names so that each index still pairs a name with
                // its colour.
                colors = listOf(colors[now]) + colors.filterIndexed { i, _ -> i != now }
            }
            s.copy(names = names, colors = colors, members = members)
        }
        // Each new player says their own line if they have one; the others are announced.
        val talking = _setup.value
        val talkRoom = talking.room
        for (name in landed) {
            val seat = talking.members[name]
            if (talkRoom != null && seat != null && seat.ownLine) {
                sayOwnLine(talkRoom, seat, name, true)
            } else {
                saysInSetup(Moment.PLAYER_JOINED, name)
            }
        }
        sayHostRanked()
    }

    /**
     * Keeps the buzz time for the ranking (ranked members) and the answer
     * (members who keep theirs) until they are sent.
     */
    private fun keepFor(challenge: Challenge, after: GameState, answered: Answered) {
        if (_practising.value) return
        val buzz = answered.buzz
        val heard = answered.heard
        val song = challenge as? Challenge.Song ?: return
        val member = _setup.value.members[after.player(buzz.playerId).name] ?: return
        // The time is ranked for ranked members even when they do not keep answers.
        song.trackId?.takeIf { member.ranked }?.let { trackId ->
            toRank = RankTime(member.id, trackId, buzz.atMillis, themeIdOf(_setup.value.pools, song))
        }
        if (!member.keeps) return
        // Without a right recognition, title and artist both count as given.
        val missed = heard == null || heard.film == true || !heard.right
        val trackId = song.trackId ?: return
        // When missed is false, heard is non-null.
        val titleRight = missed || heard!!.title
        val artistRight = missed || heard!!.artist
        val transcript = heard?.transcript ?: ""
        val at = Instant.now().toString()
        // Empty samples give no recording. The samples are encoded at 16000 Hz.
        val wav = answered.samples?.takeIf { it.isNotEmpty() }?.let { Wav.encode(it, 16000) }
        // This replaces any answer not yet sent; only the latest one waits.
        toLeave = RightAnswer(
            member.id, trackId, song.title, song.artist, titleRight, artistRight,
            buzz.atMillis, answered.spokeAfterMillis, transcript, at, wav,
        )
    }

    private fun sendKept() {
        val room = _setup.value.room
        val toLeave = this.toLeave
        val toRank = this.toRank
        // Both are cleared before the room check, so without a room they are dropped.
        this.toLeave = null
        this.toRank = null
        if (room == null) return
        viewModelScope.launch {
            toLeave?.let { RoomClient(room).leave(it) }
            toRank?.let { RoomClient(room).rank(it) }
        }
    }

    private fun fetchRanks(state: GameState) {
        if (_practising.value) return
        val song = state.challenge as? Challenge.Song ?: return
        val trackId = song.trackId ?: return
        val room = _setup.value.room ?: return
        ranksJob = viewModelScope.launch {
            showRanks(trackId, RoomClient(room).ranks(trackId))
        }
    }

    private fun keepCase(challenge: Challenge, answered: Answered, recognised: Boolean) {
        val song = challenge as? Challenge.Song
        if (song != null && _setup.value.sendsCorrections && !_practising.value) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    corrections.keep(song, answered.heard, answered.samples, recognised)
                }.onFailure { Log.w("buzzr-heard", "correction not kept: " + it.message) }
                // Sending is tried even when keeping failed, so earlier waiting files still go
                // out.
                sendCorrections()
            }
        }
    }

    /** Hands the waiting corrections to the room, one after another; stops at the first failure. */
    internal fun sendCorrections() {
        val room = _setup.value.room ?: return
        // Only one run at a time. Files kept during a run wait for the next call, because
        // waiting() is read once.
        if (correcting?.isActive == true) return
        correcting = viewModelScope.launch(Dispatchers.IO) {
            for (file in corrections.waiting()) {
                try {
                    RoomClient(room).correct(corrections.upload(file))
                    // A file is marked taken only after the room accepted it, so a failed one
                    // stays waiting for a later run.
                    corrections.taken(file)
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not swallowed by the catch below.
                    throw e
                } catch (e: Exception) {
                    Log.w("buzzr-heard", "correction not handed over: " + e.message)
                    return@launch
                }
            }
        }
    }
}
