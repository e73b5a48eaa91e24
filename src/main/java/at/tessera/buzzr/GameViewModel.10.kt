package at.tessera.buzzr

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.RankTime
import at.tessera.buzzr.room.RightAnswer
import at.tessera.buzzr.speech.Heard
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private var accepted: Pair<GameState, Heard>? = null
    private var autoJob: Job? = null
    private var fingerprintJob: Job? = null
    private var judgedBuzz: OpenBuzz? = null
    private var openBuzz: OpenBuzz? = null
    private var practiceTalk: Job? = null
    private var refillJob: Job? = null
    private var toLeave: RightAnswer? = null
    private var toRank: RankTime? = null
    private val player: PreviewPlayer
    private val _setup: MutableStateFlow<SetupState?>
    private val _game: MutableStateFlow<GameState?>
    private val _listening: MutableStateFlow<Listening>
    private val buzzr: Buzzr
    private val voice: BuzzrVoice
    private val _buzzes: MutableStateFlow<List<BuzzNote>>
    private val answeredHere: MutableMap<Int, Answered>
    private val _canVeto: MutableStateFlow<Boolean>
    private val _practising: MutableStateFlow<Boolean>
    private var gameThemes: List<SongPool>

    private suspend fun afterWrong() {
        val state = _game.value ?: return
        if (state.phase == Phase.REVEALED) {
            goOn()
            return
        }
        // When the song has already ended, the last chance starts without being announced.
        if (state.phase == Phase.OPEN && player.ended) {
            lastChance(announce = false)
        }
    }

    fun veto() {
        // Without a pending acceptance this does nothing, and clearing it below lets each
        // acceptance be vetoed only once.
        val a = accepted ?: return
        val (before, heard) = a
        // The pending auto step is cancelled before the state is rolled back, so it cannot advance
        // the accepted result.
        autoJob?.cancel()
        voice.stop()
        accepted = null
        _canVeto.value = false

        toLeave = null
        toRank = null
        before.buzzedPlayerId?.let { id -> answeredHere[id]?.let { keepCase(before.challenge, it, recognised = true) } }
        // This restores the state from before the answer was accepted, and the buzz is then judged
        // wrong from there.
        _game.value = before
        // The judged buzz becomes the open buzz again, and its note, the last one added, is
        // removed.
        judgedBuzz?.let {
            openBuzz = it
            _buzzes.update { b -> b.dropLast(1) }
        }
        _listening.value = Listening.Done(heard.copy(veto = true))
        move({ GameEngine.judge(it, false) }, auto = true)
        comment(buzzr.say(Moment.VETO, ""))
        autoJob = viewModelScope.launch { afterWrong() }
    }

    private fun move(step: (GameState) -> GameState) = move(step, auto = false)

    private suspend fun goOn() {
        // A practice round waits for its optional overrule.
        val snapshot = _game.value
        if (_practising.value && snapshot != null && Practice.waitsForOverrule(snapshot)) return
        val singleChallenge = snapshot != null &&
            snapshot.solvedBy == null &&
            snapshot.missed.isNotEmpty() && snapshot.challenge is Challenge.Song
        // Solved turns and missed songs get the longer pause.
        val tail = if (singleChallenge || snapshot?.solvedBy != null) 7_000L else 3_500L
        afterBuzzr(tail); move(GameEngine::advance, auto = true); val next = _game.value ?: return
        if (next.phase == Phase.READY && next.challenge is Challenge.Song) {
            afterBuzzr(0)
            // Wait only briefly for the fingerprint lookup.
            withTimeoutOrNull(3_000) { fingerprintJob?.join() }
            move(GameEngine::begin, auto = true)
        }
    }

    // Waits for the host to finish talking, then pauses for the given time.
    private suspend fun afterBuzzr(tail: Long) {
        practiceTalk?.join()
        // `first { !it }` returns at once if the host is already silent.
        delay(700); voice.speaking.first { !it }; delay(tail)
    }

    private fun refill(state: GameState) {
        if (!needsMore(state)) return
        // Only one refill runs at a time, and an active one is left alone.
        if (refillJob?.isActive == true) return
        if (gameThemes.isEmpty()) return
        // These themes are kept so the result is used only if the same list object is still
        // current.
        val themes = gameThemes
        val current = _setup.value
        refillJob = viewModelScope.launch {
            refillFromThemes(
                themes = themes,
                provide = ::provide,
                current = current,
                onSetup = { _setup.value = it },
                onGame = { moved -> if (themes === gameThemes) _game.update { it ?: moved } },
            )
        }
    }

    private class Answered(
        val buzz: OpenBuzz,
        val heard: Heard?,
        val samples: FloatArray?,
        val spokeAfterMillis: Int?,
    )
    internal class OpenBuzz(val playerId: Int, val atMillis: Int, val clock: Long)
}
