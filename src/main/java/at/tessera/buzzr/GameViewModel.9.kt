package at.tessera.buzzr

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.ScreenBuzzers
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.game.Player
import at.tessera.buzzr.game.Round
import at.tessera.buzzr.game.RoundKind
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.music.DeezerSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import kotlin.math.max

class GameViewModel(application: Application) : AndroidViewModel(application) {
    private val _setup = MutableStateFlow(SetupState())

    private val _game = MutableStateFlow<GameState?>(null)

    private val _notice = MutableStateFlow<String?>(null)

    private val buzzr = Buzzr()

    private val voice = BuzzrVoice(application)

    private val buzzers = ScreenBuzzers()

    private val _buzzes = MutableStateFlow<List<BuzzNote>>(emptyList())

    private val _welcome = MutableStateFlow<Welcome?>(null)

    private val _shown = MutableStateFlow(false)

    private var idleJob: Job? = null

    private var autoJob: Job? = null

    private var greeted = false

    private var openBuzz: OpenBuzz? = null

    private val answeredHere: MutableMap<Int, Answered> = mutableMapOf()

    private val firstStart: SharedPreferences = application.getSharedPreferences("buzzr", Context.MODE_PRIVATE)

    private val practiceSaid = mutableSetOf<Practice.Spot>()

    private var practiceJob: Job? = null

    private var practiceTalk: Job? = null

    private val _practising = MutableStateFlow(false)

    val practising: StateFlow<Boolean> = _practising

    /** Nudges an idle setup screen at most five times, 35 seconds apart. */
    private fun idle() {
        // Keeps only one idle loop running.
        idleJob?.cancel()
        if (explaining) return
        idleJob = viewModelScope.launch {
            repeat(5) {
                delay(35000)
                // Conditions are checked again after every wait. The loop ends once a game starts,
                // loading begins, the screen is hidden or an explanation runs.
                if (_game.value != null || _setup.value.isLoading || !_shown.value || explaining) return@launch
                // A nudge skipped because the voice is busy still uses up one of the five
                // attempts.
                if (!voice.speaking.value) comment(buzzr.say(Moment.SETUP_IDLE, ""))
            }
        }
    }

    fun startPractice() {
        if (_game.value != null || _practising.value || _setup.value.isLoading) return
        idleJob?.cancel()
        _practising.value = true
        practiceSaid.clear()
        if (_setup.value.listens) loadWhisper()
        _setup.update { it.copy(isLoading = true, error = null) }
        practiceJob = viewModelScope.launch {
            val songs = runCatching { DeezerSource.tracks(Practice.TRACKS) }
                .onFailure {
                    // Cancellation from endPractice must pass through, or cancelling would be
                    // logged and reported as missing internet.
                    if (it is CancellationException) throw it
                    Log.w("buzzr-heard", "practice songs: ${it.message}")
                }
                .getOrNull()
            _setup.update { it.copy(isLoading = false) }
            // A partial track list counts as a failure, just like none at all.
            if (songs == null || songs.size < Practice.TRACKS.size) {
                _notice.value = "Für die Proberunde braucht es Internet."
                endPractice()
                return@launch
            }
            // The practised flag is stored only once all songs have loaded.
            firstStart.edit().putBoolean("practised", true).apply()
            noteKnown()
            if (account.value != null) tellPlayed()
            _buzzes.value = emptyList()
            openBuzz = null
            answeredHere.clear()
            val name = account.value?.let { nameOf(it) } ?: "Du"
            _game.value = GameState(listOf(Player(0, name, colorHue = 0)), listOf(Round("Proberunde", songs)))
            syncMusic()
            syncLights(null)
            // Waits at most three seconds for the voice to fall silent before starting.
            withTimeoutOrNull(3000) { voice.speaking.first { !it } }
            move(GameEngine::start, true)
        }
    }

    fun skipPractice() {
        if (!_practising.value) return
        // Once a game exists, leaving goes through quit. Before that, only the loading job is
        // cancelled.
        if (_game.value != null) {
            quit()
            return
        }
        endPractice()
    }

    private fun practiceSays(spots: List<Practice.Spot>) {
        // A new batch replaces whatever is still queued from the previous one.
        practiceTalk?.cancel()
        practiceTalk = viewModelScope.launch {
            for (spot in spots) {
                // Each spot is spoken at most once per practice run.
                if (!practiceSaid.add(spot)) continue
                voice.speaking.first { !it }
                comment(buzzr.practice(spot))
            }
        }
    }

    private fun endPractice() {
        practiceJob?.cancel()
        practiceTalk?.cancel()
        practiceSaid.clear()
        // Clears the loading flag left behind when practice is cancelled mid-load.
        if (_setup.value.isLoading) _setup.update { it.copy(isLoading = false) }
        _practising.value = false
        // A pending welcome takes over, so no idle nudging and no held room here.
        if (_welcome.value != null) {
            finishWelcome()
            return
        }
        if (greeted && _shown.value) idle()
        takeHeldRoom()
    }

    fun setListens(on: Boolean) { _setup.update { it.copy(listens = on) } }

    fun setSendsCorrections(on: Boolean) { _setup.update { it.copy(sendsCorrections = on) } }

    fun setEasy(on: Boolean) { _setup.update { it.copy(easy = on) } }

    fun setTarget(points: Int) { _setup.update { it.copy(target = points) } }

    fun startGame() {
        // Snapshot taken here, so setup changes made during loading don't affect this game.
        val setup = _setup.value
        if (!setup.canStart) return
        if (setup.listens) loadWhisper()
        idleJob?.cancel()
        _setup.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val rounds =
                try {
                    buildRounds(setup.songRounds, setup.trivia, setup.finaleSongs)
                } catch (failure: IllegalStateException) {
                    _notice.value = failure.message
                    _setup.update { it.copy(isLoading = false) }
                    return@launch
                }
            _setup.update { it.copy(isLoading = false) }
            _buzzes.value = emptyList()
            openBuzz = null
            answeredHere.clear()
            _game.value = GameState(setup.players, rounds)
            syncMusic()
            syncLights(null)
            move(GameEngine::start, true)
        }
    }

    /**
     * Song rounds alternate with Buzzer-Quiz blocks of five questions, followed by the
     * Stechen with three questions and the finale, where the remaining questions
     * alternate with the finale songs.
     */
    private fun buildRounds(
        songRounds: List<Round>,
        trivia: List<Challenge.Trivia>,
        finaleSongs: List<Challenge.Song>,
    ): List<Round> {
        // Needs ten quiz questions, three for the Stechen and at least four for the finale. With
        // 20 questions: two blocks of five, the Stechen takes indices 10 to 12, and the finale
        // gets 7.
        check(trivia.size >= 17) { "Zu wenige Fragen erhalten." }
        val quizBlocks = trivia.take(10).chunked(5)
        val tieBreak = trivia.subList(10, 13)
        val rest = trivia.subList(13, trivia.size)
        // Each remaining question is followed by the finale song at the same index. Songs beyond
        // the number of questions are dropped, and questions without a song stand alone.
        val buzzers = buildList<Challenge> {
            for (index in rest.indices) {
                add(rest[index])
                finaleSongs.getOrNull(index)?.let { add(it) }
            }
        }
        val listening = buildList {
            // Interleaves song rounds and quiz blocks: three song rounds and two blocks give S1,
            // Q1, S2, Q2, S3.
            for (round in 0 until max(songRounds.size, quizBlocks.size)) {
                songRounds.getOrNull(round)?.let { add(it) }
                quizBlocks.getOrNull(round)?.let { add(Round("Buzzer-Quiz", it)) }
            }
            add(Round("Stechen", tieBreak, RoundKind.TIE_BREAK))
            add(Round("Finale", buzzers, RoundKind.FINALE))
        }
        return listening
    }

    /** An on-screen buzzer press for the given player. */
    fun pressBuzzer(playerId: Int) {
        buzzers.press(ScreenBuzzers.idFor(playerId))
    }

    fun start() {
        move(GameEngine::start)
    }

    /** The host's call after an answer. */
    fun judge(correct: Boolean) {
        move { GameEngine.judge(it, correct) }
    }

    /** Multiple choice: the option picked by index. */
    fun answer(index: Int) = move { GameEngine.answer(it, index) }

    fun reveal() = move(GameEngine::reveal)

    /** Passes; once the answer is revealed, the game goes on by itself. */
    fun pass() {
        move(GameEngine::pass)
        // Only after the pass reaches REVEALED does the game continue automatically.
        if (_game.value?.phase == Phase.REVEALED) autoJob = viewModelScope.launch { goOn() }
    }
}
