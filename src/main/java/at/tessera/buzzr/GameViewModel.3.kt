package at.tessera.buzzr

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import at.tessera.buzzr.room.SongRanks
import at.tessera.buzzr.speech.AnswerRecorder
import at.tessera.buzzr.speech.Heard
import at.tessera.sdk.login.TesseraAccount
import at.tessera.sdk.login.TesseraConsent
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class GameViewModel(app: Application) : AndroidViewModel(app) {

    private lateinit var _setup: MutableStateFlow<SetupState>
    private lateinit var _game: MutableStateFlow<GameState?>
    private lateinit var _notice: MutableStateFlow<String?>
    private lateinit var _listening: MutableStateFlow<Listening?>
    private lateinit var _buzzes: MutableStateFlow<List<BuzzNote>>
    private lateinit var recorder: AnswerRecorder
    private val player: PreviewPlayer
    private val keptRoom: SharedPreferences

    private class OpenBuzz(val playerId: Int, val atMillis: Int, val clock: Long)
    private var openBuzz: OpenBuzz? = null
    private var lastSamples: FloatArray? = null

    private var saysAgainAt: Long = 0
    val ranks: StateFlow<SongRanks>
    val holder: StateFlow<ImageBitmap?>
    private lateinit var remember: Remember
    private lateinit var _hostRanked: MutableStateFlow<Boolean>
    val hostRanked: StateFlow<Boolean>
    private lateinit var _profileShown: MutableStateFlow<Boolean>
    val profileShown: StateFlow<Boolean>
    private var asked = false
    private var rankedIn: String? = null
    private lateinit var _asksRanks: MutableStateFlow<Boolean>
    val asksRanks: StateFlow<Boolean>
    /**
     * Sign-in needs a login object, so without one every account action returns early.
     */
    val canSignIn get() = login != null
    val tessera: TesseraLogin? get() = login

    // What this device recorded for a buzz it judged itself.
    private class Answered(
        val buzz: OpenBuzz,
        val heard: Heard?,
        val samples: FloatArray?,
        val spokeAfterMillis: Int?,
    )
    private val answeredHere = mutableMapOf<Int, Answered>()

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
                    playedIndex = prev.played.size,
                    playerId = buzz.playerId,
                    atMillis = buzz.atMillis,
                    responseMillis = spokeAfterMillis,
                    wallMillis = (SystemClock.elapsedRealtime() - buzz.clock).toInt(),
                    heard = heard,
                    correct = next.solvedBy == buzz.playerId,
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

    private lateinit var ranksChoice: SharedPreferences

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
        viewModelScope.launch {
            try {
                val choice = when (kind) {
                    Remember.Said.REMEMBER ->
                        "easygame/$sub/my-ranks is remembered on the host phone; " +
                            "it may be used only during a quiz I start and remains my personal data"
                    Remember.Said.SHOW -> "show my Mosaik profile in the joined room"
                    Remember.Said.HIDE -> "hide my Mosaik profile from the joined room"
                    else -> "delete my easygame competition data and cancel future use"
                }
                _notice.value = "Ein Daumendruck genügt."
                // The signed wording is the choice text above, bound to this room.
                val signature = login.sign("consent", room.toString(), choice)
                // A null reply counts as no connection, and the stored choice is left unchanged.
                RoomClient(room).consent(kind, signature)?.let { said ->
                    setRemember(said.remember)
                    _notice.value = null
                    _consentAsk.value = null
                } ?: run {
                    _notice.value = "Kein Internet auf diesem Handy — versuch es am WLAN noch einmal."
                }
            } catch (e: TesseraLoginException) {
                Log.w("buzzr", "consent: ${e.code}", e)
                _notice.value = consentNotice(e.code)
            } catch (e: Exception) {
                Log.w("buzzr", "consent", e)
                _notice.value = "Kein Internet auf diesem Handy — versuch es am WLAN noch einmal."
            } finally {
                _consentBusy.value = false
            }
        }
    }

    private val _consentAsk = MutableStateFlow<ConsentAsk?>(null)
    val consentAsk: StateFlow<ConsentAsk?>
    private lateinit var _consentBusy: MutableStateFlow<Boolean>
    val consentBusy: StateFlow<Boolean>
    class ConsentAsk(val kind: Remember.Said, val consent: TesseraConsent)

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
        viewModelScope.launch {
            try {
                val said = login.approve(activity, ask.consent)
                said.cause?.let { _notice.value = consentNotice(it) }
            } catch (e: TesseraLoginException) {
                Log.w("buzzr", "consent approve: ${e.code}", e)
                _notice.value = consentNotice(e.code)
            } catch (e: Exception) {
                Log.w("buzzr", "consent approve", e)
                _notice.value = "Kein Internet auf diesem Handy — versuch es am WLAN noch einmal."
            } finally {
                _consentBusy.value = false
            }
        }
    }

    private fun consentNotice(code: String): String = when (code) {
        "account" -> "Das ist der Passkey eines anderen Kontos."
        "passkey" -> "Dafür braucht dein Mosaik-Konto einen Passkey auf diesem Handy."
        "state" -> "Du bist nicht angemeldet."
        else -> "Das hat nicht geklappt. Versuch es später noch einmal."
    }

    private var judgedBuzz: OpenBuzz? = null
    private var heldSeat: Pair<RoomLink, String?>? = null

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
                viewModelScope.launch {
                    try {
                        setRemember(RoomClient(room).rank(sub, step))
                    } catch (_: Exception) {
                        saysAgainAt = SystemClock.elapsedRealtime() + 30_000
                    }
                }
            }
        }
    }

    val account: StateFlow<TesseraAccount?>
    private val login: TesseraLogin?

    private lateinit var _signingIn: MutableStateFlow<Boolean>
    val signingIn: StateFlow<Boolean>
    private lateinit var _welcome: MutableStateFlow<Welcome>
    val welcome: StateFlow<Welcome>
    private val firstStart: SharedPreferences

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
        seatHost { login.complete(link) }
    }

    fun signedInHere(signIn: TesseraSignIn) = seatHost { signIn }

    fun signInFailed(e: TesseraLoginException) {
        Log.w("buzzr-heard", "sign-in: ${e.code}")
        failedSignIn(e.code, "Die Anmeldung hat nicht geklappt.",
            late = account.value != null || _signingIn.value)
    }

    private fun arrival(hadAccount: Boolean = false) =
        FirstStart.arrival(hadAccount, choosing, explaining)

    private val choosing get() = _welcome.value == Welcome.CHOOSE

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
        withTimeoutOrNull(4_000L) {
            // A null reply from players() ends the wait as if the host were already present. The
            // four-second timeout above is the only other way out.
            while (!(client.players()?.any { it.id == hostId } ?: true)) { }
            _game.value?.let { live ->
                val novel = judgedBuzz
                judgedBuzz = null
                if (novel == null) return@let
                _buzzes.update { notes ->
                    var grafted = false
                    // Grafts onto at most one note: the first one for the current song and this
                    // buzzer that has no clip yet.
                    notes.map { note ->
                        if (grafted || note.playedIndex != live.played.size ||
                            note.playerId != novel.playerId || note.clipName != null
                        ) note else {
                            grafted = true
                            note.copy(
                                clipName = "$name.mp3",
                                clipToken = hostId,
                                heardName = note.heard ?: note.clipName?.let(HeardNames::fromClip),
                            )
                        }
                    }
                }
            }
        }
    }

    private fun seatHost(signIn: suspend () -> TesseraSignIn) {
        // Only one sign-in at a time, and none without a login.
        if (login == null || _signingIn.value) return
        _signingIn.value = true
        viewModelScope.launch {
            try {
                signIn()
                // The account is recorded as known only after the sign-in returned.
                noteKnown()
                // Tells the room the ranks choice now that an account exists.
                sayHostRanked()
            } catch (e: TesseraLoginException) {
                Log.w("buzzr-heard", "signedIn: ${e.code}")
                failedSignIn(e.code, "Das hat nicht geklappt. Versuch es noch einmal.",
                    late = account.value != null)
            } catch (e: Exception) {
                Log.w("buzzr-heard", "signedIn", e)
                failedSignIn(e.toString(), "Kein Internet auf diesem Handy.",
                    late = account.value != null)
            } finally {
                _signingIn.value = false
            }
        }
    }

    // Handle without the domain suffix, else the name, else "Du".
    private fun nameOf(account: TesseraAccount): String =
        (account.handle ?: account.name)
            ?.removeSuffix(".mosaik.example")?.takeIf { it.isNotBlank() } ?: "Du"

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

    private val hostId: String?
        get() = keptRoom.getString("host", null)

    fun playAsGuest() {
        if (_welcome.value != Welcome.CHOOSE) return
        take(FirstStart.guest(firstStart.getBoolean("practised", false)))
    }

    // Accounts are known by sub, not by name.
    private fun isKnown(account: TesseraAccount) =
        firstStart.getStringSet("known", null).orEmpty().contains(account.sub)

    private fun noteKnown() {
        val sub = account.value?.sub ?: return
        val known = firstStart.getStringSet("known", null).orEmpty()
        // Writes only when the sub is new. The set is copied with the sub added rather than edited
        // in place.
        if (sub !in known) firstStart.edit {
            putStringSet("known", known + sub)
        }
    }
}
