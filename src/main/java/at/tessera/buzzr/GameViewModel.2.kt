package at.tessera.buzzr

import android.app.Application
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.ScreenBuzzers
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.host.NameClips
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.host.Says
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Fingerprint
import at.tessera.buzzr.music.MusicSource
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.Profile
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.SongRanks
import at.tessera.buzzr.sound.Sfx
import at.tessera.buzzr.speech.AnswerRecorder
import at.tessera.buzzr.speech.Corrections
import at.tessera.sdk.login.TesseraAccount
import at.tessera.sdk.login.TesseraConfig
import at.tessera.sdk.login.TesseraLogin
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class GameViewModel @Throws(IOException::class) constructor(application: Application) : AndroidViewModel(application) {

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
     */
    private val careerChoice = application.getSharedPreferences("career", 0)

    private val _setup = MutableStateFlow(SetupState(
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

    private val buzzr = Buzzr(memory = AppDeckMemory(application))

    private val voice = BuzzrVoice(application)
    val buzzrSpeaks: StateFlow<Boolean> = voice.speaking

    // Genre of the album for each song, keyed by track.
    private val _songGenres = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val songGenres: StateFlow<Map<Long, Int>> = _songGenres
    // Keyed by the track, not the album.
    private val genreAsked = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Songs without a track id or an album id never get a genre.
     */
    private fun genreFor(song: Challenge.Song) {
        val track = song.trackId ?: return
        val album = song.albumId ?: return
        // Each track is asked at most once per view model. A failed or null lookup is not retried,
        // and the track simply stays absent from the map.
        if (!genreAsked.add(track)) return
        // Cancelled with the view model.
        viewModelScope.launch {
            // A null genre adds no entry, so readers must treat a missing track as "no genre".
            val genre = music.genreOf(album) ?: return@launch
            _songGenres.value = _songGenres.value + (track to genre)
        }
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
        TesseraLogin(application, TesseraConfig(id, "https://quizhost.example/signed-in"))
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
        if (FirstStart.shows(login?.account?.value != null && getHostId() != null)) Welcome.CHOOSE else null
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
    private val ownLines = NameClips(File(application.filesDir, "buzzr-own-lines")).apply { clear() }
    private val ownLineAsked = mutableSetOf<String>()
    private val ownLineTurn = Mutex()

    private val renewed = mutableMapOf<String, String>()
    private val renewing = mutableSetOf<String>()
    private val notRenewable = mutableSetOf<String>()

    private val recorder = AnswerRecorder()
    private val sfx = Sfx()

    private val _canVeto = MutableStateFlow(false)
    val canVeto: StateFlow<Boolean> = _canVeto

    init {
        // The preview follows Buzzr's voice.
        viewModelScope.launch {
            // Every change of the speaking state is passed on, so ducking starts and stops with
            // the voice.
            voice.speaking.collect { player.duck(it) }
        }
        // Screen and Bluetooth buzzers feed one event stream.
        viewModelScope.launch {
            // Both sources reach the same handler, so onBuzzerEvent cannot tell them apart by the
            // path an event took.
            merge(buzzers.events, ble.events).collect { onBuzzerEvent(it) }
        }
        viewModelScope.launch {
            // The first emission writes the current value back, and every later setup change
            // rewrites "on" even if career is unchanged.
            _setup.collect { careerChoice.edit().putBoolean("on", it.career).apply() }
        }
        // The collectors above are launched before reconnecting starts.
        ble.reconnectKnown()
        // A session without a host id is dropped.
        if (login?.account?.value != null && getHostId() == null) {
            login.signOut(false)
        }
        openOwnRoom()
    }

    private val _seatPing = MutableStateFlow<SeatPing?>(null)
    val seatPing: StateFlow<SeatPing?> = _seatPing

    private val _shown = MutableStateFlow(true)

    private val _practising = MutableStateFlow(false)
    val practising: StateFlow<Boolean> = _practising
    private val practiceSaid = mutableSetOf<Practice.Spot>()

    private val _tape = MutableStateFlow<Int?>(null)
    val tape: StateFlow<Int?> = _tape

    private var gameThemes: List<SongPool> = emptyList()

    fun songPosition(): Int = player.position
}
