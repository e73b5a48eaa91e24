package at.tessera.buzzr

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import at.tessera.buzzr.buzzer.ScreenBuzzers
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.NameClips
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.host.Says
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Fingerprint
import at.tessera.buzzr.music.MusicSource
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.questions.QuestionSource
import at.tessera.buzzr.questions.TriviaApiSource
import at.tessera.buzzr.room.Profile
import at.tessera.buzzr.room.RankTime
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.RightAnswer
import at.tessera.buzzr.room.RoomLink
import at.tessera.buzzr.room.SongRanks
import at.tessera.buzzr.sound.Sfx
import at.tessera.buzzr.speech.AnswerRecorder
import at.tessera.buzzr.speech.Corrections
import at.tessera.buzzr.speech.Heard
import at.tessera.buzzr.speech.Whisper
import at.tessera.sdk.login.TesseraAccount
import at.tessera.sdk.login.TesseraConsent
import at.tessera.sdk.login.TesseraLogin
import kotlin.Pair
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap

/**
 * The class holds the game's state. Each public StateFlow is a read-only view of a private
 * MutableStateFlow, so only this class can change the values. It extends AndroidViewModel because
 * the Application is needed for preferences, the Bluetooth buzzers and audio.
 */
class GameViewModel(
    application: Application,
    accounts: TesseraLogin,
) : AndroidViewModel(application) {

    /**
     * Only the buzz is required. The heard text, the samples and the spoke-after time may each be
     * null.
     */
    private class Answered(
        val buzz: OpenBuzz,
        val heard: Heard?,
        val samples: FloatArray?,
        val spokeAfterMillis: Int?,
    )

    /**
     * Holds two separate times: atMillis as an Int and clock as a Long.
     */
    private class OpenBuzz(
        val playerId: Int,
        val atMillis: Int,
        val clock: Long,
    )

    private var accepted: Pair<GameState, Heard>? = null
    private var asked: Boolean = false
    private var autoJob: Job? = null
    private var correcting: Job? = null
    private var fingerprintJob: Job? = null
    private var fingerprintOf: String? = null
    private var greeted: Boolean = false
    private var heldRoom: String? = null
    private var heldSeat: Pair<RoomLink, String>? = null
    private var idleJob: Job? = null
    private var judgedBuzz: OpenBuzz? = null
    private var lastSamples: FloatArray? = null
    private var listenJob: Job? = null
    private var loaded: Whisper? = null
    private var missing: Moment? = null
    private var openBuzz: OpenBuzz? = null
    private var pairJob: Job? = null
    private var practiceJob: Job? = null
    private var practiceTalk: Job? = null
    private var rankedIn: String? = null
    private var ranksJob: Job? = null
    private var recountFailed: Int = 0
    private var recountLooked: Boolean = false
    private var recounting: Boolean = false
    private var refillJob: Job? = null
    private var roomJob: Job? = null
    private var saysAgainAt: Long = 0L
    private var tapeGoesOn: Boolean = false
    private var toLeave: RightAnswer? = null
    private var toRank: RankTime? = null
    private var welcomeJob: Job? = null
    private var whisper: Deferred<Whisper>? = null

    private val music: MusicSource = DeezerSource()
    private val questions: QuestionSource = TriviaApiSource()
    private val buzzers = ScreenBuzzers()
    private val ble = BleBuzzers(application)
    /**
     * Flows taken directly from ble, so they update as the Bluetooth buzzers report changes.
     */
    private val hardware: StateFlow<Map<String, BleBuzzers.Linked>> = ble.hardware
    private val nearby: StateFlow<List<BleBuzzers.Seen>> = ble.nearby
    private val player = PreviewPlayer()
    /**
     * Preference file names are stored on the device. Renaming one starts from an empty file, and
     * values saved under the old name are no longer read.
     */
    private val careerChoice = application.getSharedPreferences("career", Context.MODE_PRIVATE)

    private val _setup = MutableStateFlow(SetupState())
    val setup: StateFlow<SetupState> = _setup

    /**
     * These are literals, not SONG_ROUNDS and QUIZ_ROUNDS. Changing those constants leaves this
     * starting state as it is.
     */
    private val _game = MutableStateFlow(GameState(songRounds = 2, rounds = 2))
    val game: StateFlow<GameState> = _game

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice

    private val _listening = MutableStateFlow(Listening())
    val listening: StateFlow<Listening> = _listening

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown

    private val _says = MutableStateFlow(Says())
    val says: StateFlow<Says> = _says

    private val buzzr = Buzzr(application)
    private val voice = BuzzrVoice(application)

    /**
     * Passes voice's own flow through without copying it.
     */
    val buzzrSpeaks: StateFlow<Boolean> = voice.speaking

    private val _songGenres = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val songGenres: StateFlow<Map<Long, Int>> = _songGenres
    /**
     * A concurrent key set, so add() can test and claim a key in one call from any thread.
     */
    private val genreAsked = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()

    private val _fingerprint = MutableStateFlow(Fingerprint.NONE)
    val fingerprint: StateFlow<Fingerprint> = _fingerprint

    private val _buzzes = MutableStateFlow<List<BuzzNote>>(emptyList())
    val buzzes: StateFlow<List<BuzzNote>> = _buzzes

    /**
     * Shared across threads as a concurrent key set. Its add() returns false for a key that is
     * already present.
     */
    private val sentOut = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Keyed by an Int. put() replaces an existing entry for that key rather than keeping both.
     */
    private val answeredHere = java.util.concurrent.ConcurrentHashMap<Int, Answered>()

    private val corrections = Corrections(application)

    /**
     * Built once, when the class is constructed, from the application and the "ranks" key.
     */
    private val _ranks = MutableStateFlow(SongRanks.fromJson(application, "ranks"))
    val ranks: StateFlow<SongRanks> = _ranks

    private val _holder = MutableStateFlow<ImageBitmap?>(null)
    val holder: StateFlow<ImageBitmap?> = _holder

    private val keptRoom = application.getSharedPreferences("buzzr-room", Context.MODE_PRIVATE)
    /**
     * Shares the name "ranks" with the SongRanks key above, but this is a separate
     * SharedPreferences file.
     */
    private val ranksChoice = application.getSharedPreferences("ranks", Context.MODE_PRIVATE)

    private var remember: Remember? = null

    private val _hostRanked = MutableStateFlow(false)
    val hostRanked: StateFlow<Boolean> = _hostRanked

    private val _profileShown = MutableStateFlow(false)
    val profileShown: StateFlow<Boolean> = _profileShown

    private val _asksRanks = MutableStateFlow(false)
    val asksRanks: StateFlow<Boolean> = _asksRanks

    class ConsentAsk(
        val kind: Remember.Said,
        val consent: TesseraConsent,
    )

    private val _consentAsk = MutableStateFlow<ConsentAsk?>(null)
    val consentAsk: StateFlow<ConsentAsk?> = _consentAsk

    private val _consentBusy = MutableStateFlow(false)
    val consentBusy: StateFlow<Boolean> = _consentBusy

    /**
     * This is the constructor's TesseraLogin, and account below reads from it.
     */
    private val login = accounts

    val account: StateFlow<TesseraAccount?> = login.account

    private val _signingIn = MutableStateFlow(false)
    val signingIn: StateFlow<Boolean> = _signingIn

    private val firstStart =
        application.getSharedPreferences("buzzr-first-start", Context.MODE_PRIVATE)

    private val _welcome = MutableStateFlow<Welcome?>(null)
    val welcome: StateFlow<Welcome?> = _welcome

    private val _opened = MutableStateFlow<List<OpenedFor>>(emptyList())
    val opened: StateFlow<List<OpenedFor>> = _opened

    private val _profile = MutableStateFlow(Profile())
    val profile: StateFlow<Profile> = _profile

    private val recountTried =
        application.getSharedPreferences("buzzr-recount", Context.MODE_PRIVATE)

    private val _avatars = MutableStateFlow<Map<String, ImageBitmap?>>(emptyMap())
    val avatars: StateFlow<Map<String, ImageBitmap?>> = _avatars

    /**
     * Collections.synchronizedSet guards single calls only. Iterating it, or checking and then
     * adding as two steps, needs a synchronized block on the set itself.
     */
    private val avatarAsked = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private val nameClips = NameClips(application)
    private val nameAsked = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private val ownLines = NameClips(application, OWN_LINES_DIR)
    private val ownLineAsked = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * A coroutine Mutex is not reentrant, so a coroutine that already holds this turn and calls
     * withLock on it again will suspend forever. Keep the work that holds it from locking it a
     * second time.
     */
    private val ownLineTurn = Mutex()

    /**
     * Each of these three collections is synchronized on its own. A step that reads one and then
     * writes another is not atomic as a whole.
     */
    private val renewed = java.util.Collections.synchronizedMap(mutableMapOf<String, String>())
    private val renewing = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    private val notRenewable = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private val recorder = AnswerRecorder()
    private val sfx = Sfx()

    private val _canVeto = MutableStateFlow(false)
    val canVeto: StateFlow<Boolean> = _canVeto

    private val _seatPing = MutableStateFlow(SeatPing(0, null))
    val seatPing: StateFlow<SeatPing> = _seatPing

    private val _shown = MutableStateFlow(false)

    private val _practising = MutableStateFlow(false)
    val practising: StateFlow<Boolean> = _practising

    private val practiceSaid = java.util.Collections.synchronizedSet(mutableSetOf<Practice.Spot>())

    private val _tape = MutableStateFlow(0)
    val tape: StateFlow<Int> = _tape

    private var gameThemes: List<SongPool> = emptyList()

    /**
     * The *_MILLIS values are Longs so they can go to delay() without a conversion.
     * LAST_CHANCE_SECONDS and REFILL_WHEN_LEFT are the only public constants here, so code outside
     * the class can read them too.
     */
    companion object {
        private const val CELEBRATE_MILLIS = 7000L
        private const val CONNECT_MILLIS = 15000L
        private const val FINALE_QUESTIONS = 4
        private const val FINALE_SONGS = 3
        private const val FORGET_DAYS = 1L
        private const val FORGET_WAITS = "Buzzr hat das L\u00f6schen noch nicht best\u00e4tigt. Versuch es gleich noch einmal."
        private const val GENRE_LOOKUPS = 4
        private const val GENRE_WAIT_MILLIS = 5000L
        private const val HEARD_MILLIS = 1200L
        private const val IDLE_MILLIS = 35000L
        private const val IDLE_REMARKS = 5
        private const val KNOWN = "known"
        const val LAST_CHANCE_SECONDS = 5
        private const val MISSED_MILLIS = 2500L
        private const val MIXED_THEMES = 4
        private const val NAME_CLIP_LOOK_MILLIS = 400L
        private const val NAME_CLIP_WAIT_MILLIS = 4000L
        private const val OVERRULE_MILLIS = 7000L
        private const val OWN_LINES_DIR = "buzzr-own-lines"
        private const val OWN_LINE_QUIET_MILLIS = 20000L
        private const val OWN_LINE_WAIT_MILLIS = 2000L
        private const val PAIRED_MILLIS = 1400L
        private const val PER_ROUND = 5
        private const val PICTURE_MILLIS = 3000L
        private const val PRACTICE_END_MILLIS = 1500L
        private const val PRACTISED = "practised"
        private const val QUIZ_ROUNDS = 2
        private const val RECOUNT_TRIES = 3
        const val REFILL_WHEN_LEFT = 3
        private const val REMEMBER_DAYS = 364L
        private const val ROOM_GAME_MILLIS = 20000L
        private const val ROOM_SETUP_MILLIS = 3000L
        private const val SAY_AGAIN_MILLIS = 30000L
        private const val SIGNED_IN = "https://app.example/signed-in"
        private const val SOLUTION_MILLIS = 3500L
        private const val SONG_ROUNDS = 2
        private const val SPARE_SONGS = 10
        private const val TAG = "buzzr-heard"
        private const val THINKS_ALOUD_ONE_IN = 3
        private const val THINK_MILLIS = 1500L
        private const val TIE_BREAK_QUESTIONS = 3
        private const val WITH_QUESTIONS = false
        private const val WITH_ROUNDS = false
    }
}
