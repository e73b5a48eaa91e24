package at.tessera.buzzr

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.BuzzEvent
import at.tessera.buzzr.buzzer.LedRole
import at.tessera.buzzr.buzzer.LedRoles
import at.tessera.buzzr.buzzer.ScreenBuzzers
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.game.Player
import at.tessera.buzzr.game.Round
import at.tessera.buzzr.game.RoundKind
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.NameClips
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.host.Says
import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.Career
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Fingerprint
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.music.MusicSource
import at.tessera.buzzr.music.PreviewDecoder
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.music.tracks
import at.tessera.buzzr.net.Servers
import at.tessera.buzzr.questions.QuestionSource
import at.tessera.buzzr.questions.TriviaApiSource
import at.tessera.buzzr.room.Board
import at.tessera.buzzr.room.Buzzed
import at.tessera.buzzr.room.GameReport
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.OwnLine
import at.tessera.buzzr.room.PlayerProfile
import at.tessera.buzzr.room.Profile
import at.tessera.buzzr.room.RankTime
import at.tessera.buzzr.room.Recount
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.RightAnswer
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomGone
import at.tessera.buzzr.room.RoomLink
import at.tessera.buzzr.room.SCOPE_FORGET
import at.tessera.buzzr.room.SCOPE_GAMES
import at.tessera.buzzr.room.SCOPE_PROFILE
import at.tessera.buzzr.room.SongRanks
import at.tessera.buzzr.room.Wav
import at.tessera.buzzr.sound.Sfx
import at.tessera.buzzr.speech.AnswerCheck
import at.tessera.buzzr.speech.AnswerRecorder
import at.tessera.buzzr.speech.Corrections
import at.tessera.buzzr.speech.Heard
import at.tessera.buzzr.speech.Whisper
import at.tessera.sdk.login.TesseraAccount
import at.tessera.sdk.login.TesseraConfig
import at.tessera.sdk.login.TesseraConsent
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import at.tessera.sdk.start.SUFFIX
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The class holds the game's state. Each public StateFlow is a read-only view of a private
 * MutableStateFlow, so only this class can change the values. It extends AndroidViewModel because
 * the Application is needed for preferences, the Bluetooth buzzers and audio.
 */
class GameViewModel @Throws(IOException::class) constructor(application: Application) : AndroidViewModel(application) {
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
    private var heldSeat: Pair<RoomLink, String?>? = null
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

    private val questions: QuestionSource = TriviaApiSource()

    private val music: MusicSource = DeezerSource()

    private val buzzers = ScreenBuzzers()
    private val ble = BleBuzzers(application, viewModelScope)
    /** Buzzers currently linked. */
    val hardware: StateFlow<Map<String, BleBuzzers.Linked>> = ble.linked
    val nearby: StateFlow<List<BleBuzzers.Seen>> = ble.nearby

    // First callback: the preview ended (ends the tape, or gives an open round its last chance).
    // Second: a playback message for the host.
    private val player = PreviewPlayer(
        {
            // A running tape takes precedence: when the preview ends during a tape, the tape ends
            // and the open round gets no last chance.
            if (_tape.value != null) {
                tapeEnded()
            } else if (_game.value?.phase == Phase.OPEN) {
                lastChance()
            }
        },
        { message -> _notice.value = message },
    )
    /**
     * Mode 0 is MODE_PRIVATE, as for the other preference files here.
     * Preference file names are stored on the device. Renaming one starts from an empty file, and
     * values saved under the old name are no longer read.
     */
    private val careerChoice = application.getSharedPreferences("career", 0)

    internal val _setup = MutableStateFlow(SetupState(
        pools = music.pools,
        career = careerChoice.getBoolean("on", true),
    ).withStarters())
    val setup: StateFlow<SetupState> = _setup

    // State.
    private val _game = MutableStateFlow<GameState?>(null)
    val game: StateFlow<GameState?> = _game

    /** Notice shown to the host. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    private val _listening = MutableStateFlow<Listening?>(null)
    val listening: StateFlow<Listening?> = _listening

    private val _countdown = MutableStateFlow<Int?>(null)
    val countdown: StateFlow<Int?> = _countdown

    /** What Buzzr is saying on screen. */
    private val _says = MutableStateFlow<Says?>(null)
    val says: StateFlow<Says?> = _says

    private val buzzr = Buzzr(memory = SharedPrefsDeckMemory(application))

    private val voice = BuzzrVoice(application)
    /**
     * Passes voice's own flow through without copying it.
     */
    val buzzrSpeaks: StateFlow<Boolean> = voice.speaking

    // Genre of the album for each song, keyed by track.
    private val _songGenres = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val songGenres: StateFlow<Map<Long, Int>> = _songGenres
    // Keyed by the track, not the album.
    /**
     * A concurrent key set, so add() can test and claim a key in one call from any thread.
     */
    private val genreAsked = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Songs without a track id or an album id never get a genre.
     */
    private fun genreFor(song: Challenge.Song) {
        val track = song.trackId ?: return
        val album = song.albumId ?: return
        // Each track is asked at most once per view model. A null lookup is not retried, and the
        // track simply stays absent from the map; a failed one may be asked again.
        if (!genreAsked.add(track)) return
        // Cancelled with the view model. A null genre adds no entry, so readers must treat a
        // missing track as "no genre".
        viewModelScope.launch { genreFor(album, track) }
    }

    private val _fingerprint = MutableStateFlow<Fingerprint?>(null)
    val fingerprint: StateFlow<Fingerprint?> = _fingerprint

    private val _buzzes = MutableStateFlow<List<BuzzNote>>(emptyList())
    val buzzes: StateFlow<List<BuzzNote>> = _buzzes
    private val sentOut = mutableSetOf<String>()
    private val answeredHere = mutableMapOf<Int, Answered>()

    private val corrections = Corrections(
        application.getExternalFilesDir("corrections")
            ?: application.filesDir.resolve("corrections")
    )

    private val _ranks = MutableStateFlow<SongRanks?>(null)
    val ranks: StateFlow<SongRanks?> = _ranks

    private val _holder = MutableStateFlow<ImageBitmap?>(null)
    val holder: StateFlow<ImageBitmap?> = _holder

    private val keptRoom = application.getSharedPreferences("room", 0)
    private val ranksChoice = application.getSharedPreferences("ranks", 0)
    private var remember = Remember(
        ranksChoice.getBoolean("answered", ranksChoice.contains("ranked")),
        ranksChoice.getBoolean("ranked", false),
        ranksChoice.getString("wording", null),
        ranksChoice.getBoolean("forget", false),
        ranksChoice.getBoolean("withdraw", false),
        ranksChoice.getBoolean("tell", false),
        ranksChoice.getBoolean("shown", false),
    )
    /**
     * Ranked is shown only when both flags hold, so ranked without byPasskey reads as false.
     */
    private val _hostRanked = MutableStateFlow(remember.ranked && remember.byPasskey)
    val hostRanked: StateFlow<Boolean> = _hostRanked
    /**
     * Likewise, the profile counts as shown only if it was shown and may still be shown.
     */
    private val _profileShown = MutableStateFlow(remember.shown && remember.mayShow)
    val profileShown: StateFlow<Boolean> = _profileShown
    private val _asksRanks = MutableStateFlow(false)
    val asksRanks: StateFlow<Boolean> = _asksRanks

    private val _consentAsk = MutableStateFlow<ConsentAsk?>(null)
    val consentAsk: StateFlow<ConsentAsk?> = _consentAsk
    private val _consentBusy = MutableStateFlow(false)
    val consentBusy: StateFlow<Boolean> = _consentBusy

    // No login without a client id.
    private val login: TesseraLogin? = run {
        // An empty client id gives a null login, and every login-dependent path is skipped.
        val id = "YOUR_TESSERA_CLIENT_ID".takeIf { it.isNotEmpty() } ?: return@run null
        TesseraLogin(application, TesseraConfig(id, "https://quizhost.example/signed-in", Servers.tessera, Servers.tessera))
    }
    /**
     * Without a login this is a flow that stays null, so observers need no null check on the flow
     * itself.
     */
    val account: StateFlow<TesseraAccount?> = login?.account ?: MutableStateFlow(null)

    private val _signingIn = MutableStateFlow(false)
    val signingIn: StateFlow<Boolean> = _signingIn

    private val firstStart = application.getSharedPreferences("first-start", 0)
    private val _welcome = MutableStateFlow(
        if (FirstStart.shows(login?.account?.value != null && hostId != null)) Welcome.CHOOSE else null
    )
    val welcome: StateFlow<Welcome?> = _welcome

    private val _opened = MutableStateFlow<List<OpenedFor>>(emptyList())
    val opened: StateFlow<List<OpenedFor>> = _opened

    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile

    private val recountTried = application.getSharedPreferences("recount", 0)

    private val _avatars = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val avatars: StateFlow<Map<String, ImageBitmap>> = _avatars

    private val avatarAsked = mutableSetOf<String>()

    // Clip stores start empty on every run.
    private val nameClips = NameClips(File(application.filesDir, "buzzr-names")).apply { clear() }
    private val nameAsked = mutableSetOf<String>()
    private val ownLines = NameClips(File(application.filesDir, OWN_LINES_DIR)).apply { clear() }
    private val ownLineAsked = mutableSetOf<String>()
    /**
     * A coroutine Mutex is not reentrant, so a coroutine that already holds this turn and calls
     * withLock on it again will suspend forever. Keep the work that holds it from locking it a
     * second time.
     */
    private val ownLineTurn = Mutex()

    private val renewed = mutableMapOf<String, String>()
    private val renewing = mutableSetOf<String>()
    private val notRenewable = mutableSetOf<String>()

    private val recorder = AnswerRecorder()
    private val sfx = Sfx()

    private val _canVeto = MutableStateFlow(false)
    val canVeto: StateFlow<Boolean> = _canVeto

    private val _seatPing = MutableStateFlow<SeatPing?>(null)
    val seatPing: StateFlow<SeatPing?> = _seatPing

    private val _shown = MutableStateFlow(true)

    private val _practising = MutableStateFlow(false)
    val practising: StateFlow<Boolean> = _practising
    private val practiceSaid = mutableSetOf<Practice.Spot>()

    private val _tape = MutableStateFlow<Int?>(null)
    val tape: StateFlow<Int?> = _tape

    private var gameThemes: List<SongPool> = emptyList()

    class ConsentAsk(
        val kind: Remember.Said,
        val consent: TesseraConsent,
    )

    /**
     * Sign-in needs a login object, so without one every account action returns early.
     */
    val canSignIn get() = login != null

    val tessera: TesseraLogin? get() = login

    private val choosing get() = _welcome.value == Welcome.CHOOSE

    private val hostId: String?
        get() = keptRoom.getString("host", null)

    val themes: List<SongPool>
        get() = music.pools

    val bluetoothOn: Boolean get() = ble.isEnabled()

    /** True while the welcome or the practice round runs. */
    internal val explaining: Boolean get() = _welcome.value != null || _practising.value

    init {
        // The preview follows Buzzr's voice.
        viewModelScope.launch {
            // Every change of the speaking state is passed on, so ducking starts and stops with
            // the voice.
            voice.speaking.collect(DuckCollector(player))
        }
        // Screen and Bluetooth buzzers feed one event stream.
        viewModelScope.launch {
            // Both sources reach the same handler, so onBuzzerEvent cannot tell them apart by the
            // path an event took.
            merge(buzzers.events, ble.events).collect(BuzzEventCollector(this@GameViewModel))
        }
        viewModelScope.launch {
            // The first emission writes the current value back, and every later setup change
            // rewrites "on" even if career is unchanged.
            _setup.collect { careerChoice.edit().putBoolean("on", it.career).apply() }
        }
        // The starter pools follow the room's table until the host picks her own.
        viewModelScope.launch { _setup.collect(SetupStateCollector(this@GameViewModel)) }
        // The collectors above are launched before reconnecting starts.
        ble.reconnectKnown()
        // A session without a host id is dropped.
        if (login?.account?.value != null && hostId == null) {
            login.signOut(false)
        }
        openOwnRoom()
    }

    fun songPosition(): Int = player.position

    private fun noteBuzz(prev: GameState, next: GameState) {
        if (prev.phase == Phase.OPEN && next.phase == Phase.BUZZED) {
            // Cleared so samples recorded for an earlier buzz are never stored with this one.
            lastSamples = null
            next.buzzedPlayerId?.let {
                // atMillis is the song position at the buzz. clock is the start point for
                // wallMillis, which is measured when the buzz is judged.
                openBuzz = OpenBuzz(it, player.position, SystemClock.elapsedRealtime())
            }
        } else if (prev.phase == Phase.BUZZED && next.phase != Phase.BUZZED) {
            openBuzz?.let { buzz ->
                openBuzz = null
                // Kept so awaitNameClip can attach the host's name clip to this buzz's note.
                // awaitNameClip takes it once and then clears it.
                judgedBuzz = buzz
                val listening = _listening.value
                val heard = (listening as? Listening.Done)?.heard
                val samples = lastSamples
                val spokeAfterMillis = recorder.spokeAfterMillis
                    ?.takeIf { listening != null }
                    ?.plus(410)
                val answered = Answered(buzz, heard, samples, spokeAfterMillis)
                // One entry per player, so a later buzz by the same player replaces the earlier
                // one.
                answeredHere[buzz.playerId] = answered
                // Only a buzz that solved the challenge is kept.
                if (next.solvedBy == buzz.playerId) {
                    keepFor(prev.challenge, next, answered)
                }
                val judged = BuzzNote(
                    song = prev.played.size,
                    playerId = buzz.playerId,
                    atMillis = buzz.atMillis,
                    spokeAfterMillis = spokeAfterMillis,
                    judgedAfterMillis = (SystemClock.elapsedRealtime() - buzz.clock).toInt(),
                    heard = heard,
                    right = next.solvedBy == buzz.playerId,
                )
                _buzzes.update { it + judged }
            }
        }
    }

    private fun setRemember(value: Remember) {
        remember = value
        ranksChoice.edit {
            putBoolean("answered", value.answered)
            putBoolean("ranked", value.ranked)
            putString("wording", value.wording)
            putBoolean("forget", value.forgetOpen)
            putBoolean("withdraw", value.withdrawOpen)
            putBoolean("tell", value.tellOpen)
            putBoolean("shown", value.shown)
        }
        // Shown as ranked only when the ranking came through a passkey.
        _hostRanked.value = value.ranked && value.byPasskey
        _profileShown.value = value.shown && value.mayShow
    }

    // Switching to another account starts over and asks again.
    private fun answerOf(sub: String) {
        // The same account leaves everything as stored.
        if (ranksChoice.getString("sub", null) == sub) return
        if (ranksChoice.getString("sub", null) != null) {
            // Clearing also removes "sub". It is written again below, after the stored choices
            // were reset.
            ranksChoice.edit { clear() }
            setRemember(Remember(false, false, null))
            asked = false
            rankedIn = null
            _consentAsk.value = null
        }
        ranksChoice.edit { putString("sub", sub) }
    }

    // Switching off asks first, unless the host was not ranked.
    fun setHostRanked(ranked: Boolean) {
        // Switching on also goes through consent.
        if (ranked) askConsent(Remember.Said.REMEMBER)
        else if (_hostRanked.value) askConsent(Remember.Said.PAUSE)
        else {
            setRemember(remember.declined())
            _asksRanks.value = false
            rankedIn = null
            sayHostRanked()
        }
    }

    fun forgetGames() = askConsent(Remember.Said.FORGET)

    fun setProfileShown(shown: Boolean) {
        if (!remember.mayShow) return
        askConsent(if (shown) Remember.Said.SHOW else Remember.Said.HIDE)
    }

    private fun askConsent(kind: Remember.Said) {
        val login = login ?: return
        val room = _setup.value.room ?: run {
            _notice.value = "Dafür braucht es Internet."
            return
        }
        // Only one consent request at a time.
        if (_consentBusy.value) return
        val sub = account.value?.sub ?: return
        // Hides the ranks prompt while the signed request runs.
        _asksRanks.value = false
        _consentBusy.value = true
        viewModelScope.launch { askConsent(room, kind, sub, login) }
    }

    fun dropConsent() {
        // A request in flight keeps its ask until it finishes.
        if (!_consentBusy.value) _consentAsk.value = null
    }

    fun confirmConsent(activity: Activity) {
        val login = login ?: return
        val ask = _consentAsk.value ?: return
        if (_consentBusy.value) return
        val sub = account.value?.sub ?: return
        _consentBusy.value = true
        viewModelScope.launch { confirmConsent(login, activity, ask, sub) }
    }

    private fun consentNotice(code: String): String = when (code) {
        "account" -> "Das ist der Passkey eines anderen Kontos."
        "passkey" -> "Dafür braucht dein Mosaik-Konto einen Passkey auf diesem Handy."
        "state" -> "Du bist nicht angemeldet."
        else -> "Das hat nicht geklappt. Versuch es später noch einmal."
    }

    // Only while the host is in the room: asks once, or tells the room the ranks choice.
    private fun sayHostRanked() {
        val sub = account.value?.sub ?: return
        val room = _setup.value.room ?: return
        // Nothing is said unless the host is a member of the room.
        if (_setup.value.members.values.none { it.id == hostId }) return
        answerOf(sub)
        when (val step = remember.step) {
            // Asks at most once until `asked` is reset by an account switch or sign-out. Never
            // asks while a consent is pending or running.
            Remember.Step.ASK -> if (!asked && _consentAsk.value == null && !_consentBusy.value) {
                asked = true
                _asksRanks.value = true
            }
            Remember.Step.REST -> {}
            else -> if ((rankedIn == room.code && !remember.tellOpen && !remember.withdrawOpen) ||
                SystemClock.elapsedRealtime() < saysAgainAt
            ) Unit else {
                // Blocks further calls while this request runs. Only a failure reopens it, 30
                // seconds later.
                saysAgainAt = Long.MAX_VALUE
                rankedIn = room.code
                viewModelScope.launch { sayHostRanked(room, step, sub) }
            }
        }
    }

    fun isSignIn(uri: Uri): Boolean {
        val login = login ?: return false
        return login.handles(uri) || (uri.scheme == "buzzr" && uri.host == "signed-in")
    }

    fun signedIn(uri: Uri) {
        val login = login ?: return
        // A sign-in the first-start flow is not waiting for is dropped.
        if (arrival(hadAccount = account.value != null) == FirstStart.Arrival.IGNORED) return
        val link = if (uri.scheme == "buzzr")
            // The app-scheme link is rewritten to the https form with the same query, so
            // complete() gets one form only.
            Uri.parse("https://buzzr.mosaik.example/signed-in?${uri.encodedQuery.orEmpty()}")
        else uri
        seatHost { seam(login, link) }
    }

    fun signedInHere(signIn: TesseraSignIn) = seatHost { seam(signIn) }

    fun signInFailed(e: TesseraLoginException) {
        Log.w(TAG, "sign-in: ${e.code}")
        failedSignIn(e.code, "Die Anmeldung hat nicht geklappt.",
            late = account.value != null || _signingIn.value)
    }

    private fun arrival(hadAccount: Boolean = false) =
        FirstStart.arrival(hadAccount, choosing, explaining)

    private fun failedSignIn(code: String, notice: String, late: Boolean = false) {
        when (FirstStart.failure(choosing, late, code)) {
            FirstStart.Failure.SAID -> take(FirstStart.failed(code))
            FirstStart.Failure.NOTICED -> _notice.value = notice
            FirstStart.Failure.QUIET -> {}
        }
    }

    // Waits at most four seconds for the host's name clip; gives up quietly.
    private suspend fun awaitNameClip(room: RoomLink, hostId: String?, name: String) {
        hostId ?: return
        val client = RoomClient(room)
        withTimeoutOrNull(NAME_CLIP_WAIT_MILLIS) { awaitNameClip(client, hostId, name) }
    }

    private fun seatHost(signIn: suspend () -> TesseraSignIn) {
        // Only one sign-in at a time, and none without a login.
        if (login == null || _signingIn.value) return
        _signingIn.value = true
        viewModelScope.launch {
            // Takes the seat, and reports a failure itself.
            seatHost(signIn, login)
            // The account is recorded as known only after the sign-in returned.
            noteKnown()
            // Tells the room the ranks choice now that an account exists.
            sayHostRanked()
        }
    }

    // Handle without the domain suffix, else the name, else "Du".
    private fun nameOf(account: TesseraAccount): String =
        (account.handle ?: account.name)
            ?.removeSuffix(SUFFIX)?.takeIf { it.isNotBlank() } ?: "Du"

    fun signOut() {
        // Signing out is refused while a game is running.
        if (_game.value != null) return
        setRemember(Remember(false, false, null))
        // Runs after setRemember, so the keys it just wrote and "sub" are wiped too.
        ranksChoice.edit { clear() }
        asked = false
        _consentAsk.value = null
        _asksRanks.value = false
        rankedIn = null
        heldSeat = null
        login?.signOut()
        dropHostRoom()
    }

    fun playAsGuest() {
        if (_welcome.value != Welcome.CHOOSE) return
        take(FirstStart.guest(firstStart.getBoolean(PRACTISED, false)))
    }

    // Accounts are known by sub, not by name.
    private fun isKnown(account: TesseraAccount) =
        firstStart.getStringSet(KNOWN, null).orEmpty().contains(account.sub)

    private fun noteKnown() {
        val sub = account.value?.sub ?: return
        val known = firstStart.getStringSet(KNOWN, null).orEmpty()
        // Writes only when the sub is new. The set is copied with the sub added rather than edited
        // in place.
        if (sub !in known) firstStart.edit {
            putStringSet(KNOWN, known + sub)
        }
    }

    private fun tellPlayed() {
        // With neither a setup room nor a held seat, nothing is told.
        val link = _setup.value.room ?: heldSeat?.first ?: return
        viewModelScope.launch { tellPlayed(link) }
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
        viewModelScope.launch { tellGame(state, seats, setup, buzzed, link) }
    }

    /** Clears the profile and reads it afresh for the current room. */
    fun loadProfile() {
        _profile.value = null
        val link = _setup.value.room
        viewModelScope.launch { loadProfile(link) }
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
                    if (recountFailed < RECOUNT_TRIES) recountLooked = false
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
            val gate = Semaphore(GENRE_LOOKUPS)
            // These maps are filled from several coroutines at once.
            val found = ConcurrentHashMap<Long, String>()
            val none = ConcurrentHashMap.newKeySet<Long>()
            try {
                // Each wanted song is asked about, at most four at a time.
                coroutineScope { launchRecountLookups(wanted, gate, found, none) }
                // A song is marked even when no genre was found, so it is not asked about again.
                val checked = found.keys + none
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
                        TAG,
                        "recount: ${found.size} genres told, $added counted",
                    )
                    if (added > 0) {
                        // If this read fails, the old profile stays shown.
                        runCatching { RoomClient(room).profile() }.getOrNull()
                            ?.let { _profile.value = it }
                    }
                } else {
                    Log.i(
                        TAG,
                        "recount: ${wanted.size} asked about, Deezer names a genre of ours for none",
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on, not logged as a failure.
                throw cancelled
            } catch (failed: Exception) {
                Log.w(TAG, "recount: not told: ${failed.message}")
            }
        } finally {
            recounting = false
        }
    }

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
        welcomeJob = viewModelScope.launch { takeTurn(turn, name) }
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
        voice.speaking.first(::negated)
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
        val hostId = hostId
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
        _setup.update { it.copy(roomProblem = null) }
        viewModelScope.launch {
            try {
                useRoom(RoomLink.open())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "own room: ${e.message}")
                // A message that starts with "HTTP" is replaced by the generic text.
                _setup.update {
                    it.copy(
                        roomProblem = e.message?.takeIf { m -> !m.startsWith("HTTP") }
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
        val hostId = host ?: hostId.takeIf { room.code == keptRoom.getString("code", null) }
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
            it.copy(room = room, members = emptyMap(), roomProblem = null, hostId = hostId)
        }
        recountLooked = false
        recountFailed = 0
        // The collector of the previous room stops, so its joins can no longer fill the new
        // caches.
        roomJob?.cancel()
        roomJob = viewModelScope.launch { holdRoom(room) }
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

    fun openThemes(career: Career): List<SongPool> =
        music.pools.filter { career.cut(it) != null }

    /** Asks once per player for the avatar of each joined player who has one. */
    private fun fetchAvatars(client: RoomClient, joined: List<Member>) {
        for (member in joined) {
            // Marked before the request, so a failed fetch is not tried again for this room.
            if (member.avatar && avatarAsked.add(member.id)) {
                viewModelScope.launch { fetchAvatar(client, member) }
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
                    viewModelScope.launch { fetchNameClips(client, member, room, seat) }
                }
            }
        }
    }

    /**
     * Asks the room for the member's own line, once per member, and says it
     * only if they still sit on the same seat in the same room.
     */
    internal fun sayOwnLine(room: RoomLink, member: Member, seat: String, joinedNow: Boolean) {
        // The id is marked before the fetch, so each member is asked for at most once per view
        // model, even if the answer never arrives.
        if (!ownLineAsked.add(member.id)) return
        val stillSeated = { _setup.value.room == room && seatOf(member) == seat }
        val asking = viewModelScope.async { askOwnLine(room, member) }
        // Seat and room are checked after the fetch returns, so a member who moved seats or left
        // the room in the meantime stays silent.
        viewModelScope.launch { speakOwnLine(stillSeated, joinedNow, seat, asking) }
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
                if (seen || m.id in sentOut || names.size >= SetupState.MAX_PLAYERS) continue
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
            val own = members.entries.firstOrNull { it.value.id == hostId }?.key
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
        viewModelScope.launch { sendKept(toLeave, toRank, room) }
    }

    private fun fetchRanks(state: GameState) {
        if (_practising.value) return
        val song = state.challenge as? Challenge.Song ?: return
        val trackId = song.trackId ?: return
        val room = _setup.value.room ?: return
        ranksJob = viewModelScope.launch { fetchRanks(room, trackId) }
    }

    private fun keepCase(challenge: Challenge, answered: Answered, recognised: Boolean) {
        val song = challenge as? Challenge.Song
        if (song != null && _setup.value.sendsCorrections && !_practising.value) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching {
                    corrections.keep(song, answered.heard, answered.samples, recognised)
                }.onFailure { Log.w(TAG, "correction not kept: " + it.message) }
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
                    Log.w(TAG, "correction not handed over: " + e.message)
                    return@launch
                }
            }
        }
    }

    /**
     * The link to play for [song], or null while an expiring Deezer link is being renewed.
     *
     * Songs without a track id are played as stored. A link about to expire is replaced by a fresh one in the
     * background, and [onRenewed] is called when that is done. If renewal fails, the link is played as it is from then on.
     */
    private fun previewOf(song: Challenge.Song, onRenewed: () -> Unit): String? {
        val stored = song.previewUrl
        // Renewed links are keyed by the stored link, so every later call for the same song reuses
        // the fresh one.
        val url = renewed[stored] ?: stored
        val trackId = song.trackId

        // Played as is: songs without a track id, links whose renewal already failed, and links
        // not about to expire.
        if (trackId == null || stored in notRenewable || !DeezerSource.isExpiring(url)) return url

        // add() is false while a renewal for this link is running, so at most one fetch per stored
        // link is in flight.
        if (renewing.add(stored)) {
            viewModelScope.launch {
                val fresh = runCatching { DeezerSource.freshPreview(trackId) }.getOrNull()
                // A fresh link that is itself expiring counts as a failure; otherwise each call
                // would start another renewal.
                if (fresh != null && !DeezerSource.isExpiring(fresh)) {
                    renewed[stored] = fresh
                } else {
                    notRenewable.add(stored)
                }
                // Cleared before the callback, so the next call finds the result in renewed or
                // notRenewable and returns a link.
                renewing.remove(stored)
                onRenewed()   // let the caller pick up the fresh link
            }
        }
        // Also null when another caller's renewal is still running.
        return null   // nothing to play until the renewal is done
    }

    /**
     * Fingerprints the preview at [url] in the background and publishes it in [fingerprint]; null clears it.
     * Does nothing if [url] is already the one being fingerprinted.
     */
    private fun fingerprintFor(url: String?) {
        // Repeated calls for the same link keep the running job and any finished fingerprint.
        if (url == fingerprintOf) return
        fingerprintOf = url
        fingerprintJob?.cancel()
        // Cleared first, so a fingerprint of the previous link is never shown for the new one.
        _fingerprint.value = null
        if (url == null) return

        fingerprintJob = viewModelScope.launch {
            try {
                val fingerprint = PreviewDecoder.fingerprint(url, getApplication<Application>().cacheDir)
                _fingerprint.value = fingerprint
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (reason: Exception) {
                Log.w(TAG, "no fingerprint: ${reason.message}")
            }
        }
    }

    /** A buzzer press: in a game it buzzes for its player; before the game it pairs a buzzer or pings its player's seat. */
    internal fun onBuzzerEvent(event: BuzzEvent) {
        val game = _game.value
        if (game == null) {
            // No game yet: pair the buzzer if a player is waiting for one.
            if (!event.isBuzz || ScreenBuzzers.playerOf(event.buzzerId) != null) return

            val Pairing = _setup.value.pairing
            val paired = _setup.value.buzzerOf.values.contains(event.buzzerId)
            // Pairs only while a player is waiting, nothing is bound yet, and this buzzer belongs
            // to nobody.
            if (Pairing != null && Pairing.paired == null && !paired) {
                pairWith(Pairing.player, event.buzzerId, hardware.value[event.buzzerId]?.name ?: "Buzzer")
                return
            }
            // Otherwise identify the buzzer and ping the seat of the player it belongs to.
            ble.identify(event.buzzerId)
            _setup.value.buzzerOf.entries.firstOrNull { it.value == event.buzzerId }?.key
                ?.let { _seatPing.value = SeatPing(it, System.nanoTime()) }
            return
        }

        if (!event.isBuzz) return
        (ScreenBuzzers.playerOf(event.buzzerId) ?: playerOfBuzzer(game, event.buzzerId) ?: return)
            .let { playerId -> move { GameEngine.buzz(it, playerId) } }
    }

    /**
     * buzzerOf maps player name to buzzer address; null if the buzzer is unassigned or no player
     * has that name.
     */
    private fun playerOfBuzzer(game: GameState, address: String): Int? {
        val name = _setup.value.buzzerOf.entries.firstOrNull { it.value == address }?.key ?: return null
        return game.players.firstOrNull { it.name == name }?.id
    }

    fun bluetoothAllowed(): Boolean = ble.hasPermissions()

    /** Called once Bluetooth is permitted: reconnects the known buzzers. */
    fun bluetoothGranted() = ble.reconnectKnown()

    /** Pairs everyone who has no buzzer yet, one after the other. */
    fun pairAll() {
        val state = _setup.value
        val open = state.names.filter { it !in state.buzzerOf }
        if (open.isEmpty()) return
        pairBuzzer(open.first(), open.drop(1))
    }

    fun pairBuzzer(player: String, next: List<String> = emptyList()) {
        pairJob?.cancel()
        _setup.update { it.copy(pairing = Pairing(player, next = next)) }
        pairJob = viewModelScope.launch {
            // Wait for a press on any buzzer not yet assigned to another player.
            val taken = _setup.value.buzzerOf.filterKeys { it != player }.values.toSet()
            val button = ble.awaitPressed(taken)
            // No press: pairing stays on this player with a hint and keeps the queue.
            if (button == null) {
                _setup.update {
                    it.copy(
                        pairing = Pairing(
                            player,
                            problem = "Kein Buzzer gedrückt. Ist er an und nah genug?",
                            next = next,
                        )
                    )
                }
            } else bindBuzzer(player, button.address, button.name)
        }
    }

    /** Moves on to the next player still without a buzzer, or ends pairing when there is none. */
    fun skipPairing() {
        val pairing = _setup.value.pairing ?: return
        pairNext(pairing.next)
    }

    private fun pairNext(next: List<String>) {
        val state = _setup.value
        // Rechecked because players may have been removed or given a buzzer since the queue was
        // built.
        val open = next.filter { it in state.names && !state.buzzerOf.containsKey(it) }
        if (open.isEmpty()) cancelPairing() else pairBuzzer(open.first(), open.drop(1))
    }

    fun pairWith(player: String, address: String, name: String) {
        // Stops any pending wait for a press before binding.
        pairJob?.cancel()
        ble.stopScan()
        pairJob = viewModelScope.launch { bindBuzzer(player, address, name) }
    }

    /**
     * Connects the buzzer at [address], binds it to [player] and, once it answers,
     * moves on to the next player waiting for a buzzer.
     */
    private suspend fun bindBuzzer(player: String, address: String, name: String) {
        ble.connect(address, name)
        // A buzzer belongs to at most one player: the address is first taken from anyone who had
        // it, then bound to this player.
        _setup.update { state ->
            state.copy(buzzerOf = state.buzzerOf.filterValues { a -> a != address } + (player to address))
        }
        // Waits up to 15 s for the buzzer to appear in linked; on timeout ready is null and the
        // "not answering" problem is shown.
        val ready = withTimeoutOrNull(CONNECT_MILLIS) {
            ble.linked.first { buzzerReady(it, address) }
        }
        val linked = ready?.get(address)
        val problem = if (linked == null) "Der Buzzer antwortet nicht." else linked.problem
        // The waiting queue is read before any failure, so a failed buzzer keeps the rest of the
        // queue in the pairing state.
        val rest = _setup.value.pairing?.next ?: emptyList()
        if (problem != null) {
            // On failure the buzzer is forgotten and unbound, and pairing stays on this player
            // with the problem text.
            ble.forget(address)
            _setup.update { state ->
                state.copy(
                    buzzerOf = state.buzzerOf - player,
                    pairing = Pairing(player, problem, rest),
                )
            }
            return
        }
        ble.show(address, LedRole.IDLE)
        ble.identify(address)
        // The name the buzzer reports wins over the name it was found under.
        val shownName = linked?.info?.name ?: name
        _setup.update { it.copy(pairing = Pairing(player, null, rest, shownName)) }
        // Leave the result on screen briefly before the next player is asked.
        delay(PAIRED_MILLIS)
        pairJob = null
        pairNext(rest)
    }

    /** Stops pairing and the scan. */
    fun cancelPairing() {
        pairJob?.cancel()
        ble.stopScan()
        _setup.update { it.copy(pairing = null) }
    }

    /** Removes the buzzer binding of [player]. */
    fun unbindBuzzer(player: String) {
        _setup.update { it.copy(buzzerOf = it.buzzerOf - player) }
    }

    /** Unbinds every player from [address] and forgets that buzzer. */
    fun forgetBuzzer(address: String) {
        _setup.update { it.copy(buzzerOf = it.buzzerOf.filterValues { a -> a != address }) }
        ble.forget(address)
    }

    /** Sets each bound buzzer's light to its player's role in the game. */
    internal fun syncLights(before: GameState?) {
        val field = _setup.value.buzzerOf
        if (field.isEmpty()) return
        val now = _game.value
        if (now == null) {
            field.values.forEach { buzzer -> ble.show(buzzer, LedRole.IDLE) }
            return
        }
        // Buzzers are keyed by player name, lit roles by player id; a role with no entry falls
        // back to IDLE.
        val lit = LedRoles.of(before, now, _countdown.value != null)
        now.players.forEach { player ->
            val buzzer = field[player.name] ?: return@forEach
            ble.show(buzzer, lit[player.id] ?: LedRole.IDLE)
        }
    }

    /** Adds a player with the first free colour; empty and duplicate names are ignored. */
    fun addPlayer(name: String) {
        val clean = name.trim()
        val had = _setup.value.names.size
        _setup.update { state ->
            if (clean.isEmpty() || state.names.size >= SetupState.MAX_PLAYERS || clean in state.names) state
            else state.copy(
                names = state.names + clean,
                colors = state.colors + (0 until 8).first { it !in state.colors },
            )
        }
        // Comparing sizes tells whether the update really added a name, so rejected names stay
        // silent.
        if (_setup.value.names.size > had) saysInSetup(Moment.PLAYER_JOINED, clean)
    }

    fun removePlayer(name: String) {
        _setup.update { state ->
            val index = state.names.indexOf(name)
            if (index < 0) state
            else {
                // Members removed in setup are remembered by id in sentOut.
                state.members[name]?.let { member -> sentOut += member.id }
                state.copy(
                    names = state.names - name,
                    colors = state.colors.filterIndexed { i, _ -> i != index },
                    members = state.members - name,
                    buzzerOf = state.buzzerOf - name,
                )
            }
        }
        nameClips.drop(name)
        ownLines.drop(name)
    }

    /** The player takes [color]; whoever had it gets the player's old colour. */
    fun setPlayerColor(name: String, color: Int) {
        _setup.update { state ->
            val index = state.names.indexOf(name)
            if (index < 0) state
            else {
                val old = state.colors[index]
                // Swap example: colors [0, 3, 5], the first player takes 5, giving [5, 3, 0]. An
                // unused colour changes only this player.
                state.copy(colors = state.colors.mapIndexed { i, h ->
                    when {
                        i == index -> color
                        h == color -> old
                        else -> h
                    }
                })
            }
        }
    }

    fun movePlayer(name: String, by: Int) {
        _setup.update { state ->
            val from = state.names.indexOf(name)
            // A negative by moves the player up. A move past either end leaves the state
            // unchanged.
            val to = from + by
            if (from < 0 || to !in state.names.indices) state
            else state.copy(
                names = state.names.swapped(from, to),
                colors = state.colors.swapped(from, to),
            )
        }
    }

    /**
     * Both writes read from the original list, so the second assignment still sees the old value
     * at i and the two entries really trade places.
     */
    private fun <T> List<T>.swapped(i: Int, j: Int) = toMutableList().apply {
        this[i] = this@swapped[j]
        this[j] = this@swapped[i]
    }

    fun setCareer(on: Boolean) {
        // Stored so the next start reads the same choice; with nothing stored, career is on.
        careerChoice.edit().putBoolean("on", on).apply()
        _setup.update { it.copy(career = on) }
    }

    fun togglePool(pool: SongPool) {
        // A locked pool can't be chosen, but one already chosen can still be removed.
        if (pool.id !in _setup.value.chosenPools &&
            _setup.value.access(pool) is Access.Locked
        ) return
        _setup.update { state ->
            state.copy(
                chosenPools = if (pool.id in state.chosenPools) state.chosenPools - pool.id
                else state.chosenPools + pool.id,
                picked = true,
            )
        }
        // Buzzr speaks only when the pool was added, not removed.
        if (pool.id in _setup.value.chosenPools)
            saysInSetup(Moment.THEME_PICKED, "")
    }

    /** Plays the intro sound. */
    fun playIntro() {
        sfx.intro()
    }

    /** Plays the buzzer sound during the intro. */
    fun introBuzz() {
        sfx.buzz()
    }

    /** Finger on the badge. From the moment a player answers, Buzzr holds his tongue. */
    fun pokeBuzzr() {
        if (_game.value?.phase != Phase.BUZZED && _welcome.value != Welcome.TALKING &&
            practiceTalk?.isActive != true)
            comment(buzzr.say(Moment.POKED, ""))
    }

    /** The intro is over; Buzzr may begin speaking. */
    fun introDone() {
        // Runs once; later calls do nothing.
        if (greeted) return
        greeted = true
        // During the welcome the onboarding line replaces the setup greeting.
        if (_welcome.value != null) {
            comment(buzzr.say(Moment.ONBOARD, ""))
            return
        }
        saysInSetup(Moment.SETUP_HELLO, "")
    }

    /**
     * The screen was shown or hidden. Outside a game, hiding stops the voice and idle
     * talk and showing resumes idle talk; a rotation changes neither.
     */
    fun setShown(isShown: Boolean, rotating: Boolean = false) {
        _shown.value = isShown
        // A running game ignores show and hide, but the practice round counts as setup here.
        if ((_game.value != null && !_practising.value) || rotating) return
        if (!isShown) {
            idleJob?.cancel()
            voice.stop()
            return
        }
        if (greeted) idle()
    }

    /** Speaks a setup line, only before a game, after the intro and outside the explanations. */
    internal fun saysInSetup(moment: Moment, arg: String) {
        if (_game.value != null || !greeted || explaining) return
        comment(buzzr.say(moment, arg))
        // Idle talk restarts after every setup line.
        idle()
    }

    /** Nudges an idle setup screen at most five times, 35 seconds apart. */
    private fun idle() {
        // Keeps only one idle loop running.
        idleJob?.cancel()
        if (explaining) return
        idleJob = viewModelScope.launch {
            repeat(IDLE_REMARKS) {
                delay(IDLE_MILLIS)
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
                    Log.w(TAG, "practice songs: ${it.message}")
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
            firstStart.edit().putBoolean(PRACTISED, true).apply()
            noteKnown()
            if (account.value != null) tellPlayed()
            _buzzes.value = emptyList()
            openBuzz = null
            answeredHere.clear()
            val name = account.value?.let { nameOf(it) } ?: "Du"
            _game.value = GameState(listOf(Player(0, name, color = 0)), listOf(Round("Proberunde", songs)))
            syncMusic()
            syncLights(null)
            // Waits at most three seconds for the voice to fall silent before starting.
            withTimeoutOrNull(3000) { voice.speaking.first { !it } }
            move(GameEngine.starter(), true)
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
        // A new batch replaces whatever is still queued from the previous one. Each spot is
        // spoken at most once per practice run: move passes only spots not said yet.
        practiceTalk?.cancel()
        practiceTalk = viewModelScope.launch { sayPractice(spots) }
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
        // Target mode deals one long round and refills it; the rounds with quiz questions, the
        // tie-break and the finale are switched off.
        if (!WITH_ROUNDS || !WITH_QUESTIONS) {
            viewModelScope.launch { loadGame(this, setup) }
            return
        }
        viewModelScope.launch {
            val rounds =
                try {
                    buildRounds(
                        themesFor(setup.playable, setup.chosenPlayable, SONG_ROUNDS).map { songRound(it, setup) },
                        triviaQuestions(),
                        finaleSongs(setup),
                    )
                } catch (failure: IllegalStateException) {
                    _notice.value = failure.message
                    _setup.update { it.copy(isLoading = false) }
                    return@launch
                }
            _setup.update { it.copy(isLoading = false) }
            _buzzes.value = emptyList()
            openBuzz = null
            answeredHere.clear()
            _game.value = GameState(setup.names.mapIndexed { i, name -> Player(i, name, 0, setup.colors[i]) }, rounds)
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

    /** Overrules a miss after the reveal: the point goes to [playerId], who was judged wrong. */
    fun overrule(playerId: Int) = move { GameEngine.award(it, playerId) }

    /** Multiple choice: the option picked by index. */
    fun answer(index: Int) = move { GameEngine.answer(it, index) }

    fun reveal() = move(GameEngine::reveal)

    /** Leaves the running game or practice round for the setup. */
    fun quit() {
        if (_game.value == null) return
        autoJob?.cancel()
        refillJob?.cancel()
        stopListening()
        accepted = null
        _canVeto.value = false
        _countdown.value = null
        _game.value = null
        player.stop()
        fingerprintFor(null)
        syncLights(null)
        if (_practising.value) endPractice() else idle()
    }

    fun dismissNotice() {
        _notice.value = null
    }

    /** The speech model, loaded once in the background. */
    private fun loadWhisper(): Deferred<Whisper> =
        whisper ?: viewModelScope.async(Dispatchers.IO) { Whisper.load(getApplication()) }.also { whisper = it }

    /** After a buzz on a song, listens for the answer if listening is on. */
    private fun startListening(state: GameState) {
        // What was heard for an earlier buzz never counts for this one.
        _listening.value = null
        val song = state.challenge as? Challenge.Song ?: return
        if (!_setup.value.listens) return
        listenJob = viewModelScope.launch { startListening(practiceTalk, song) }
    }

    /** Stops listening; what was heard stays shown, an attempt cut short is cleared. */
    private fun stopListening() {
        listenJob?.cancel()
        recorder.finish()
        if (_listening.value == Listening.Recording || _listening.value == Listening.Transcribing) {
            _listening.value = null
        }
    }

    /** The spoken answer is right: judged so, and it may be vetoed until the game goes on. */
    private fun acceptAnswer(heard: Heard) {
        val before = _game.value ?: return
        judge(true)
        accepted = before to heard
        _canVeto.value = true
    }

    /** The spoken answer is wrong, or nothing was said; half an answer gets its own line. */
    private fun rejectAnswer(heard: Heard? = null) {
        if (heard?.partly == true) missing = Moment.PARTLY
        judge(false)
    }

    /** Ends the recording now. */
    fun finishListening() = recorder.finish()

    /** The microphone's level while recording. */
    fun voiceLevel(): Float = recorder.level

    /** The preview of a tape ended. */
    private fun tapeEnded() {
        _tape.value = null
    }

    /** Passes; once the answer is revealed, the game goes on by itself. */
    fun pass() {
        move(GameEngine::pass)
        // Only after the pass reaches REVEALED does the game continue automatically.
        if (_game.value?.phase == Phase.REVEALED) autoJob = viewModelScope.launch { goOn() }
    }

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
        val (before, heard) = accepted ?: return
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
        _listening.value = Listening.Done(heard.copy(vetoed = true))
        move({ GameEngine.judge(it, false) }, auto = true)
        comment(buzzr.say(Moment.VETO, ""))
        autoJob = viewModelScope.launch { afterWrong() }
    }


    private fun move(step: (GameState) -> GameState) = move(step, auto = false)

    private suspend fun goOn() {
        // A practice round waits for its optional overrule.
        val snapshot = _game.value
        if (_practising.value && snapshot != null && Practice.waitsForOverrule(snapshot)) delay(OVERRULE_MILLIS)
        val missedSong = snapshot != null &&
            snapshot.solvedBy == null &&
            snapshot.missed.isNotEmpty() && snapshot.challenge is Challenge.Song
        // Solved turns and missed songs get the longer pause.
        val tail = if (missedSong || snapshot?.solvedBy != null) CELEBRATE_MILLIS else SOLUTION_MILLIS
        afterBuzzr(tail); move(GoOnNext(GameEngine), auto = true); val next = _game.value ?: return
        if (next.phase == Phase.READY && next.challenge is Challenge.Song) {
            afterBuzzr(0)
            // Wait only briefly for the fingerprint lookup.
            withTimeoutOrNull(PICTURE_MILLIS) { awaitFingerprint() }
            move(GoOnStart(GameEngine), auto = true)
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
        // The themes and setup are read now, so the deal uses those of the running game.
        val themes = gameThemes
        val current = _setup.value
        refillJob = viewModelScope.launch {
            refillMore(themes, current)
        }
    }

    /**
     * Apply one move, and react to the new state.
     *
     * `step` is applied to the latest state; returning that same state changes nothing.
     */
    private fun move(step: (GameState) -> GameState, auto: Boolean = false) {
        val prev = _game.value ?: return
        val next = step(prev)
        // Identity, not equality: a step that builds an equal but new state still counts as a
        // move.
        if (next === prev) return

        // A manual move stops the auto-advance countdown.
        if (!auto) { autoJob?.cancel(); _countdown.value = null }
        // Leaving the reveal drops any accepted answer and the veto.
        if (next.phase != Phase.REVEALED) {
            accepted = null; _canVeto.value = false
            sendKept()
        }
        // Answers are kept for the whole reveal and dropped only when it ends.
        if (prev.phase == Phase.REVEALED && next.phase != Phase.REVEALED) answeredHere.clear()
        // Ranks and picture belong to one reveal only.
        if (next.phase != Phase.REVEALED || prev.phase != Phase.REVEALED) {
            ranksJob?.cancel(); _ranks.value = null
            _holder.value = null
        }
        if (next.phase == Phase.REVEALED && prev.phase != Phase.REVEALED) fetchRanks(next)
        _game.value = next
        refill(next)
        syncMusic()
        syncLights(prev)
        noteBuzz(prev, next)

        // SFX on transitions.
        when {
            next.phase == Phase.GAME_END && prev.phase != Phase.GAME_END ->
                if (next.finale != null && next.champion == null) sfx.wrong() else sfx.closing()
            prev.phase == Phase.OPEN && next.phase == Phase.BUZZED -> sfx.buzz()
            prev.phase == Phase.BUZZED && next.solvedBy != null -> sfx.right()
            prev.phase == Phase.REVEALED && prev.solvedBy != next.solvedBy &&
                next.solvedBy != null -> sfx.right()
            prev.phase == Phase.BUZZED -> sfx.wrong()   // overruled: not it
        }

        // Missing is cleared on every move, so a prepared line never outlives its buzz.
        val miss = missing.takeIf { prev.phase == Phase.BUZZED && next.solvedBy == null }
        missing = null
        val line = if (miss != null) {
            // A BUZZED state must carry buzzedPlayerId; null throws here.
            buzzr.say(miss, prev.player(prev.buzzedPlayerId!!).name) ?: buzzr.react(prev, next)
        } else {
            buzzr.react(prev, next)
        }

        val gameEnd = next.phase == Phase.GAME_END && prev.phase != Phase.GAME_END
        // A game won outright gets its line after a pause; a lost finale does not.
        val delayed = gameEnd && !(next.finale != null && next.champion == null)
        if (gameEnd && !_practising.value) {
            noteKnown()
            tellPlayed()
            tellGame(next)
        }

        // Practice explains each spot once.
        val spots = when {
            !_practising.value -> emptyList()
            else -> Practice.spotsFor(prev, next).filter(practiceSaid::add)
        }

        when {
            // A practice explanation replaces the host line for this move.
            spots.isNotEmpty() -> practiceSays(spots)
            delayed && !_practising.value -> {
                viewModelScope.launch {
                    delay(4400)
                    // Checked again after the pause, so the line is dropped if the game has moved
                    // on.
                    if (_game.value?.phase == Phase.GAME_END) comment(line)
                }
            }
            else -> comment(line)
        }

        // Listening starts only on entering BUZZED and stops in every other phase.
        if (next.phase != Phase.BUZZED) stopListening()
        else if (prev.phase != Phase.BUZZED) startListening(next)

        // A song that stops on its own during an open turn gets a last chance.
        if (!auto && next.phase == Phase.OPEN && player.ended) lastChance(announce = false)
    }

    /** Show and speak a line. */
    private fun comment(says: Says?) {
        if (says == null) return
        _says.value = says
        voice.speak(says)
    }

    private fun syncMusic() {
        val s = _game.value ?: return
        val song = s.challenge as? Challenge.Song
        // No music between rounds, before the finale or after the game.
        val reveal = s.phase == Phase.ROUND_END || s.phase == Phase.FINALE_INTRO ||
            s.phase == Phase.GAME_END
        if (song == null || reveal) { player.stop(); fingerprintFor(null); return }
        // The callback re-runs this once the preview is known; until then nothing plays.
        val url = previewOf(song) { syncMusic() }
        if (url == null) { player.stop(); return }
        fingerprintFor(url)
        genreFor(song)
        when (s.phase) {
            // READY only loads, so play can start without waiting on the download.
            Phase.READY    -> player.load(url)
            Phase.OPEN     -> { player.load(url); player.play() }
            Phase.REVEALED -> { player.load(url); player.play() }
            Phase.BUZZED   -> player.pause()
            Phase.ROUND_END, Phase.FINALE_INTRO, Phase.GAME_END -> Unit
        }
    }

    override fun onCleared() {
        stopListening()
        loaded?.close()
        voice.shutdown()
        player.stop()
        ble.close()
    }

    /** Poll interval while no game runs. */
    private val ROOM_INTERVAL = 3_000L

    /** Slower poll interval while a game runs. */
    private val ROOM_ON_LIST = 20_000L

    /**
     * Hold the room: poll its members and act on them until the room is gone.
     * While there is no game, each tick also recounts, sends corrections and says
     * members' own lines. A gone room clears what was kept of it and, without a
     * game, opens a room of our own; during a game it only leaves a notice.
     */
    private suspend fun holdRoom(room: RoomLink) {
        val client = RoomClient(room)
        while (true) {
            try {
                val list = client.members()
                seat(list)
                // The game is re-read before each step, so a game starting mid-tick stops the rest.
                if (_game.value == null) {
                    recountFor(room, list)
                }
                if (_game.value == null) {
                    sendCorrections()
                }
                fetchAvatars(client, list)
                fetchNameClips(client, room, list)
                if (_game.value == null) {
                    list.filter { it.ownLine }.forEach { member ->
                        val seatName = seatOf(member)
                        if (seatName != null) {
                            sayOwnLine(room, member, seatName, false)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must pass through; otherwise the catch-all below would log it and keep
                // polling after the scope ended.
                throw e
            } catch (gone: RoomGone) {
                keptRoom.edit().clear().apply()
                if (FirstStart.returnsToChoice(account.value != null, _game.value != null || _practising.value)) {
                    welcomeJob?.cancel()
                    idleJob?.cancel()
                    voice.stop()
                    _welcome.value = Welcome.CHOOSE
                }
                login?.signOut(false)
                heldSeat = null
                _setup.update { it.copy(room = null, members = emptyMap()) }
                if (_game.value == null) {
                    openOwnRoom()
                } else {
                    _notice.value = gone.message
                }
                // A gone room ends the hold; nothing polls it again.
                return
            } catch (e: Exception) {
                // Any other failure only skips this tick; polling resumes after the usual delay.
                Log.w(TAG, "room: ${e.message}")
            }
            // 3 s between polls without a game, 20 s during one.
            delay(if (_game.value == null) ROOM_INTERVAL else ROOM_ON_LIST)
        }
    }

    /** Records an answer once Buzzr has finished explaining, transcribes it and judges it. */
    private suspend fun startListening(explains: Job?, song: Challenge.Song) {
        try {
            explains?.join()
            delay(410L)
            _listening.value = Listening.Recording

            val input = recorder.record()
            // Kept even when empty.
            lastSamples = input
            if (input.isEmpty()) {
                // nothing was said into the phone
                _listening.value = Listening.Done(AnswerCheck.check("", song))
                rejectAnswer()
                return
            }

            _listening.value = Listening.Transcribing
            val recorded = SystemClock.elapsedRealtime()
            // True about one turn in three.
            if (Random.nextInt(THINKS_ALOUD_ONE_IN) == 0) comment(buzzr.thinks()) // don't say something every single turn
            val model = loadWhisper().await()
            loaded = model
            val heard = withContext(Dispatchers.Default) { hearAnswer(song, model, input) }

            // Buzzr thinks for at least 1.5 s, however fast the transcription was.
            val thinking = SystemClock.elapsedRealtime() - recorded
            // For example, 600 ms of transcription waits another 900 ms, and 2000 ms waits none.
            delay((THINK_MILLIS - thinking).coerceAtLeast(0))
            // Wait until Buzzr is no longer speaking.
            voice.speaking.first { !it }

            _listening.value = Listening.Done(heard)
            if (heard.right) acceptAnswer(heard) else rejectAnswer(heard)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A cancelled load is forgotten.
            if (whisper?.isCancelled == true) whisper = null
            _listening.value = Listening.Failed(e.message ?: "Mithören ist fehlgeschlagen.")
        }
    }

    /**
     * Meldet an und nimmt den Sitz des Hosts im Raum ein.
     */
    private suspend fun seatHost(
        signIn: suspend () -> TesseraSignIn,
        login: TesseraLogin,
    ) {
        try {
            val signed = signIn()
            val (room, starts, known) = RoomLink.openFor(signed.idToken)
            when (arrival()) {
                FirstStart.Arrival.STEERS -> {
                    useRoom(room, starts)
                    val speaker = nameOf(signed.account)
                    _welcome.value = Welcome.TALKING
                    awaitNameClip(room, starts, speaker)
                    // Nur weiter, wenn die Begrüßung inzwischen nicht beendet wurde.
                    if (_welcome.value == Welcome.TALKING) {
                        val seat = FirstStart.signedIn(
                            signed.isNew,
                            known || isKnown(signed.account),
                        )
                        take(seat, speaker)
                    }
                }
                // Room and starts are only held here, not used yet.
                FirstStart.Arrival.WAITS -> heldSeat = room to starts
                else -> useRoom(room, starts)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so cancellation propagates instead of signing out and
            // reporting a room failure.
            throw e // Abbruch darf nie geschluckt werden
        } catch (e: TesseraLoginException) {
            Log.w(TAG, "sign-in: ${e.code}")
            failedSignIn(e.code, "Die Anmeldung hat nicht geklappt.")
        } catch (e: Exception) {
            Log.w(TAG, "sign-in room: ${e.message}")
            // Any other failure, including room setup, ends in signing out.
            login.signOut(false)
            // Rohe HTTP-Meldungen werden nicht angezeigt.
            failedSignIn(
                "room",
                e.message?.takeUnless { it.startsWith("HTTP") } ?: "Keine Verbindung.",
            )
        } finally {
            // Runs on every exit, including success and cancellation.
            _signingIn.value = false
        }
    }

    /** Speaks a player's own line once it arrives. [asking] gets up to 2 s to deliver it; without a
     *  line (or when it cannot be used) the routine join announce plays instead if [joinedNow].
     *  Own lines take turns on [GameViewModel.ownLineTurn]: each waits for the voice to fall quiet,
     *  speaks, and then waits its own speech out before releasing the turn. */
    private suspend fun speakOwnLine(
        here: () -> Boolean,
        joinedNow: Boolean,
        seat: String,
        asking: Deferred<OwnLine?>,
    ) {
        // Null both on timeout and when the request itself yields no line.
        val ownLine = withTimeoutOrNull(OWN_LINE_WAIT_MILLIS) { asking.await() }
        if (ownLine == null || !here() || !withContext(Dispatchers.IO) { keepOwnLine(seat, ownLine) }) {
            // No usable line: fall back to the routine announce.
            if (joinedNow && here()) saysInSetup(Moment.PLAYER_JOINED, seat)
            return
        }
        val turn = ownLineTurn
        // Locked before try, so finally never unlocks a turn this call did not take.
        turn.lock()
        try {
            // Wait for whatever is being spoken to finish; give up after 20 s.
            withTimeoutOrNull(OWN_LINE_QUIET_MILLIS) { voice.speaking.first { !it } } ?: return
            // State may have changed during the wait, so recheck before speaking.
            if (_game.value != null || !greeted || explaining || !here()) return
            val says = buzzr.own(ownLine.text, seat)
            _says.value = says
            voice.speak(says, ownLines.file(seat))
            idle()
            // Hold the turn until the line has been spoken, capped at 20 s.
            delay(700L)
            withTimeoutOrNull(OWN_LINE_QUIET_MILLIS) { voice.speaking.first { !it } }
        } finally {
            turn.unlock()
        }
    }

    /**
     * The deal: picks the themes, loads their songs in parallel and hands the view model a fresh
     * [GameState]. Any failure is caught and reported in the setup state.
     */
    private suspend fun loadGame(scope: CoroutineScope, state: SetupState) {
        val built = runCatching {
            val target = state.target
            // Songs needed: target per player plus ten spare, e.g. target 5 with 3 players gives 25.
            val need = target * state.names.size + SPARE_SONGS
            // At least four themes, or as many as were chosen.
            val selected =
                themesFor(state.playable, state.chosenPlayable, max(MIXED_THEMES, state.chosenPlayable.size)).distinct()
            gameThemes = selected
            // Split the song need evenly over those themes (rounded up) and load them all in parallel.
            val perPack = (need + selected.size - 1) / selected.size
            val parts = selected.map { pack ->
                scope.async { music.songs(pack, perPack, state.cut(pack)) }
            }.map { it.await() }
            // Surplus beyond need is dropped; only fewer songs than target fails the deal.
            val songs = dealt(parts).take(need)
            if (songs.size < target) error("Die Auswahl hat zu wenige abspielbare Songs.")
            listOf(Round("Erkennst du den Song?", songs))
        }
        built.onSuccess { rounds ->
            _setup.update { it.copy(isLoading = false) }
            _buzzes.value = emptyList()
            openBuzz = null
            answeredHere.clear()
            // Needs one color per name; a shorter list throws here, outside the runCatching above.
            val players = state.names.mapIndexed { i, name ->
                Player(i, name, 0, state.colors[i].toInt())
            }
            val fresh = GameState(players, rounds, target = state.target)
            // Welcome the players, then start the synced music and lights.
            comment(buzzr.react(null, fresh))
            _game.value = fresh
            syncMusic()
            syncLights(null)
        }.onFailure { e ->
            _setup.update { it.copy(isLoading = false, error = "Spiel konnte nicht geladen werden: ${e.message}") }
        }
    }

    /**
     * Asks the login for a grant (or a revocation) for Buzzr's agent and
     * hands it to the consent sheet, as long as the same account is still
     * signed in.
     */
    private suspend fun askConsent(
        room: RoomLink,
        kind: Remember.Said,
        sub: String,
        login: TesseraLogin,
    ) {
        try {
            val client = RoomClient(room)
            if (kind == Remember.Said.REMEMBER && !remember.mayRemember) {
                // Remembering is only asked for once the agent has confirmed
                // that the last forget went through.
                val consent = client.hostConsent()
                // The account may have changed while waiting; a consent for another account must not
                // update the state.
                if (account.value?.sub != sub) return
                setRemember(remember.after(consent))
                if (!remember.mayRemember) {
                    _notice.value = FORGET_WAITS
                    return
                }
            }

            // A missing agent ends up in the general catch and is shown as a notice.
            val buzzr = client.buzzr() ?: throw IOException("no agent")

            val granted = when (kind) {
                Remember.Said.REMEMBER, Remember.Said.HIDE ->
                    login.delegation(buzzr, listOf(SCOPE_GAMES), until(REMEMBER_DAYS))
                Remember.Said.SHOW ->
                    login.delegation(buzzr, listOf(SCOPE_GAMES, SCOPE_PROFILE), until(REMEMBER_DAYS))
                // The forget grant uses a much shorter span than the 364 passed for the other grants.
                Remember.Said.FORGET -> login.delegation(buzzr, listOf(SCOPE_FORGET), until(FORGET_DAYS))
                Remember.Said.PAUSE -> login.revocation(buzzr)
            }

            // The sheet stays with the session it was asked in.
            if (account.value?.sub == sub) {
                _consentAsk.value = ConsentAsk(kind, granted)
            }
        } catch (failure: TesseraLoginException) {
            Log.w(TAG, "consent: ${failure.code}")
            _notice.value = consentNotice(failure.code)
        } catch (failure: CancellationException) {
            // Cancellation must pass through, or the general Exception catch below would swallow it
            // and the coroutine would carry on as if not cancelled.
            throw failure
        } catch (failure: Exception) {
            Log.w(TAG, "consent: ${failure.message}")
            _notice.value = if (remember.forgetOpen) FORGET_WAITS
            else "Buzzr ist gerade nicht zu erreichen."
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the busy flag never
            // stays set.
            _consentBusy.value = false
        }
    }

    // Asks the signed-in account to confirm the pending consent, then resumes the
    // ranked flow if the same account is still signed in.
    private suspend fun confirmConsent(login: TesseraLogin, activity: Activity, ask: ConsentAsk, sub: String) {
        try {
            login.confirm(activity, ask.consent)
            // Only act if the account that was asked is still the signed-in one.
            if (account.value?.sub == sub) {
                // These fields are all set before sayHostRanked runs.
                setRemember(remember.confirmed(ask.kind))
                _consentAsk.value = null
                rankedIn = null
                // Clear the retry stamp so the ranked announcement is not held back.
                saysAgainAt = 0
                sayHostRanked()
            }
        } catch (e: TesseraLoginException) {
            // Only the error code is logged.
            Log.w(TAG, "consent: ${e.code}")
            if (e.code != "cancelled") {
                // A cancel leaves the ask open; any other failure closes it with a notice.
                _consentAsk.value = null
                _notice.value = consentNotice(e.code)
            }
        } finally {
            // Cleared on every outcome, including cancellation and errors other than login ones.
            _consentBusy.value = false
        }
    }

    /** Counts down from five, optionally announcing the last chance first, then
     *  reveals the answer and carries on with the game. */
    private fun lastChance(announce: Boolean = true) {
        autoJob = viewModelScope.launch {
            if (announce) comment(buzzr.say(Moment.LAST_CHANCE, ""))
            afterBuzzr(0)
            // Five ticks a second apart, so about five seconds pass before the reveal.
            for (n in LAST_CHANCE_SECONDS downTo 1) {
                _countdown.value = n
                // The lights are synced once, on the first tick.
                if (n == 5) syncLights(null)
                sfx.tick(n)
                delay(1000)
            }
            _countdown.value = null
            sfx.timeUp()
            move(GameEngine::reveal, auto = true)
            goOn()
        }
    }

    /**
     * Say (or, when [step] is [Remember.Step.WITHDRAW], take back) the host's ranking answer in [room]; what is remembered
     * only changes while [sub] is still the signed-in account. On failure the answer is said again after 30 seconds.
     */
    private suspend fun sayHostRanked(
        room: RoomLink,
        step: Remember.Step,
        sub: String,
    ) {
        try {
            val client = RoomClient(room)
            if (step == Remember.Step.WITHDRAW) {
                client.withdrawHostRanked()
                // A sign-out or account switch during the call leaves what is remembered unchanged.
                if (account.value?.sub == sub) setRemember(remember.copy(ranked = false, withdrawOpen = false))
            } else {
                val consented = client.hostConsent()
                if (account.value?.sub == sub) setRemember(remember.after(consented))
            }
            saysAgainAt = 0L
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            rankedIn = null
            // Elapsed realtime is monotonic, so changing the wall clock cannot move the retry.
            saysAgainAt = SystemClock.elapsedRealtime() + SAY_AGAIN_MILLIS
            Log.w(TAG, "room: ranking answer not said: ${cause.message}")
        }
    }

    // Buzzr says the turn's lines one after the other, then the game goes on as the turn says.
    private suspend fun takeTurn(turn: FirstStart.Turn, name: String) {
        for (lines in turn.says) sayInFront { buzzr.say(lines, name) }
        // STAY keeps the welcome open on its choice; only SETUP and PRACTICE move on.
        when (turn.then) {
            FirstStart.Then.STAY -> _welcome.value = Welcome.CHOOSE
            FirstStart.Then.SETUP -> finishWelcome()
            FirstStart.Then.PRACTICE -> startPractice()
        }
    }

    /**
     * Says the practice line for each spot in turn. If the last spot is [Practice.Spot.END], waits
     * a moment and then until something is shown, and quits.
     */
    private suspend fun sayPractice(spots: List<Practice.Spot>) {
        for (spot in spots) sayInFront { buzzr.practice(spot.ordinal) }
        // An empty list throws here; the quit step runs only after an END spot.
        if (spots.last() != Practice.Spot.END) return

        delay(PRACTICE_END_MILLIS)
        // Suspends until _shown emits true.
        _shown.first { it }
        quit()
    }

    private suspend fun fetchNameClips(client: RoomClient, member: Member, room: RoomLink, seat: String) {
        // A missing clip leaves everything as it is.
        val raw = client.nameClip(member.id) ?: return
        // The clip is stale if the room or the member's seat changed while it loaded.
        if (_setup.value.room != room || seatOf(member) != seat) return
        // Applying the clip runs on the IO dispatcher.
        withContext(Dispatchers.IO) { keepNameClip(seat, raw) }
    }

    /**
     * Aus einem gespielten Spiel den [GameReport] bauen und ihn einmal an den Raum
     * geben. Vorher werden die fehlenden Genres der geloesten Songs bei Deezer
     * nachgeschlagen, aber hoechstens fuenf Sekunden lang darauf gewartet.
     * Ein Fehler beim Melden wird nur geloggt.
     */
    private suspend fun tellGame(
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
        val gate = Semaphore(GENRE_LOOKUPS) // hoechstens vier Anfragen zugleich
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
                                Log.w(TAG, "career: no genre for album ${song.albumId}: ${e.message}")
                            }
                        }
                    }
                }
                .joinAll()
        }
        // join() returns Unit, so null can only mean the five seconds ran out.
        val wait = withTimeoutOrNull(GENRE_WAIT_MILLIS) {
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
            Log.w(TAG, "room: game not told: ${e.message}")
        }
    }

    /** Deal more songs from every theme into the running game; a failed fetch is only logged. */
    private suspend fun refillMore(
        themes: List<SongPool>,
        setup: SetupState,
    ) {
        // Ten songs spread over the themes, rounded up per theme.
        val each = (themes.size + 9) / themes.size
        runCatching {
            // One failed fetch cancels the other themes' fetches and fails the whole deal, so no
            // partial batch is added.
            coroutineScope {
                // Twice the share is asked per theme, e.g. 3 themes give 4 each, so 8 are fetched from
                // every pool.
                dealt(
                    themes.map { pool -> async { music.songs(pool, each * 2, setup.cut(pool)) } }
                        .map { it.await() }
                )
            }
        }.onFailure { Log.w(TAG, "more songs: ${it.message}") }.getOrNull()?.let { fresh ->
            _game.update { it?.let { game -> withMore(game, fresh) } }
        }
    }

    /**
     * Reads the profile for [room] and recounts it. A missing room or a failed read leaves an
     * empty profile and skips the recount.
     */
    private suspend fun loadProfile(room: RoomLink?) {
        val profile = room?.let { link -> runCatching { RoomClient(link).profile() }.getOrNull() }
        _profile.value = profile ?: Profile(false)
        // The recount runs only after a successful read of a non-null room.
        if (room != null && profile != null) recount(room, profile)
    }

    /** Asks Deezer for the album's genre and stores it for the song; on failure the
     *  song is forgotten as asked, so it can be tried again. */
    private suspend fun genreFor(album: Long, songId: Long) {
        // Cancellation is rethrown so it still stops the coroutine and does not unmark the song; a
        // null genre stores nothing and leaves the song marked as asked.
        try { DeezerSource.albumGenre(album)?.let { g -> _songGenres.update { it + (songId to g) } } }
        catch (ce: CancellationException) { throw ce }
        catch (e: Exception) { genreAsked -= songId; Log.w(TAG, "helix: no genre for album $album: ${e.message}") }
    }

    /** Loads the room's ranking list for a song and, when it has a record holder,
     *  that holder's avatar. */
    private suspend fun fetchRanks(room: RoomLink, songId: Long) {
        val client = RoomClient(room)
        // A failed request is only logged and leaves the current list and holder avatar unchanged.
        runCatching { client.ranks(songId) }.onFailure { Log.w(TAG, "room: no list: ${it.message}") }
            .getOrNull()?.let { list ->
                _ranks.value = list
                // The holder's face is only worth a request when there is a holder.
                if (list.recordName != null) client.holderAvatar(songId)?.let { raw ->
                    _holder.value = withContext(Dispatchers.Default) {
                        // Bytes that do not decode give a null holder image.
                        BitmapFactory.decodeByteArray(raw, 0, raw.size)?.asImageBitmap()
                    }
                }
            }
    }

    /**
     * A missing or unreadable image leaves the map unchanged.
     */
    private suspend fun fetchAvatar(client: RoomClient, member: Member) {
        // No bytes means no avatar for this member.
        val bytes = client.avatar(member.id) ?: return
        // Decoded off the main thread and keyed by member id.
        val bitmap = withContext(Dispatchers.Default) { decodeAvatar(bytes) } ?: return
        // update retries on a concurrent change, so parallel fetches for different members keep each
        // other's entries.
        _avatars.update { it + (member.id to bitmap) }
    }

    /** A batch of 17 Trivia questions. */
    private suspend fun triviaQuestions(): List<Challenge.Trivia> =
        questions.questions(17)

    /**
     * One Song round on [theme] with five tracks; fails if the theme has fewer playable songs.
     */
    private suspend fun songRound(theme: SongPool, setup: SetupState): Round {
        val fresh = music.songs(theme, count = PER_ROUND, cut = setup.cut(theme))
        // error() throws IllegalStateException, so no partial round is returned.
        if (fresh.size < PER_ROUND) {
            error("„${theme.title}“ hat zu wenige abspielbare Songs.")
        }
        return Round("Erkennst du den Song? · ${theme.title}", fresh)
    }

    /** Three songs for the finale, from a randomly picked playable pool. */
    private suspend fun finaleSongs(setup: SetupState): List<Challenge.Song> {
        // random() throws on an empty playable list.
        val pack = setup.playable.random()
        return music.songs(pack, count = 3, cut = setup.cut(pack))
    }

    /** Keeps [line]'s clip for [seat] among the own lines. */
    private suspend fun keepOwnLine(
        seat: String,
        line: OwnLine,
    ): Boolean = ownLines.keep(seat, line.clip)

    /**
     * Keeps the spoken clip of a name; the result tells whether it was kept.
     */
    private suspend fun keepNameClip(name: String, bytes: ByteArray): Boolean = nameClips.keep(name, bytes)

    /**
     * Waits for the running fingerprint job, if there is one.
     */
    private suspend fun awaitFingerprint(): Unit? {
        // Null means no job was running; Unit means one has completed.
        val job = fingerprintJob ?: return null
        return job.join()
    }

    // Polls the roster until the host's seat flags a name clip, then fetches
    // that clip and keeps it under the given name.
    private suspend fun awaitNameClip(client: RoomClient, hostId: String, name: String) {
        try {
            while (true) {
                if (client.members().any { it.id == hostId && it.nameClip }) {
                    // A null clip also ends the wait.
                    client.nameClip(hostId)?.let { withContext(Dispatchers.IO) { keepNameClip(name, it) } }
                    return
                }
                delay(NAME_CLIP_LOOK_MILLIS)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller still stops the loop instead of being swallowed by the
            // catch below.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "name clip: ${e.message}")
        }
    }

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

        /** The moment `days` from now, to the second, as ISO-8601. */
        internal fun until(days: Long): String =
            Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

        /** Whether a target game is about to run out of challenges in this round. */
        fun needsMore(state: GameState): Boolean =
            state.target != null && !state.isTargetReached && state.phase != Phase.GAME_END &&
                state.round.challenges.lastIndex - state.challengeIndex < REFILL_WHEN_LEFT

        /** Adds up to ten songs not yet in the current round. */
        fun withMore(state: GameState, more: List<Challenge.Song>): GameState {
            // Locale.ROOT keeps the artist/title match independent of the device locale.
            val seen = state.round.challenges.filterIsInstance<Challenge.Song>()
                .map { it.artist.lowercase(Locale.ROOT) to it.title.lowercase(Locale.ROOT) }
                .toSet()
            val fresh = more.filter {
                (it.artist.lowercase(Locale.ROOT) to it.title.lowercase(Locale.ROOT)) !in seen
            }.take(10)
            // Returns the same instance, so a move that adds nothing is ignored by the identity
            // check in move.
            if (fresh.isEmpty()) return state
            return state.copy(
                rounds = state.rounds.mapIndexed { i, round ->
                    if (i == state.roundIndex) round.copy(challenges = round.challenges + fresh) else round
                },
            )
        }

        /**
         * Deals songs from each theme in turns, without duplicates, so that no theme
         * opens a turn right after it closed the previous one.
         */
        fun dealt(
            byTheme: List<List<Challenge.Song>>,
            shuffle: (List<Int>) -> List<Int> = { it.shuffled() },
        ): List<Challenge.Song> {
            val seen = mutableSetOf<Pair<String, String>>()
            // One seen-set across all themes, so a song in several themes stays only in the first
            // theme listed.
            val decks = byTheme.map { songs ->
                ArrayDeque(
                    songs.filter {
                        seen.add(it.artist.lowercase(Locale.ROOT) to it.title.lowercase(Locale.ROOT))
                    },
                )
            }
            val dealt = mutableListOf<Challenge.Song>()
            var last = -1
            while (decks.any { it.isNotEmpty() }) {
                var order = shuffle(decks.indices.filter { decks[it].isNotEmpty() })
                // If the shuffle would open with the deck that closed the last turn, it moves to
                // the end. With last = 2, order [2, 0, 1] becomes [0, 1, 2]. A single remaining
                // deck may still repeat.
                if (order.size > 1 && order.first() == last) order = order.drop(1) + order.first()
                for (i in order) dealt += decks[i].removeFirst()
                // Records the deck that closed this turn for the next one.
                last = order.last()
            }
            return dealt
        }

        /** One pool per round, from the chosen ones, or from all if none was chosen. */
        fun themesFor(
            all: List<SongPool>,
            chosen: Set<String>,
            rounds: Int,
            shuffle: (List<SongPool>) -> List<SongPool> = { it.shuffled() },
        ): List<SongPool> {
            // Chosen ids that match no pool fall back to all pools.
            val picked = shuffle(all.filter { it.id in chosen }.ifEmpty { all })
            // Pools repeat in cycle: 2 picked for 5 rounds gives A, B, A, B, A.
            return List(rounds) { picked[it % picked.size] }
        }
    }
}
