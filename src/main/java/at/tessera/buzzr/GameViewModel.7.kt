package at.tessera.buzzr

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.BuzzEvent
import at.tessera.buzzr.buzzer.ScreenBuzzers
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.music.DeezerSource
import at.tessera.buzzr.music.Fingerprint
import at.tessera.buzzr.music.PreviewDecoder
import at.tessera.buzzr.music.PreviewPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val buzzers = ScreenBuzzers()
    private val ble = BleBuzzers(application)
    private val hardware = ble.buzzers
    private val player = PreviewPlayer(application)

    private val _setup = MutableStateFlow(SetupState())
    private val _game = MutableStateFlow<GameState?>(null)

    private val _fingerprint = MutableStateFlow<Fingerprint?>(null)
    val fingerprint: StateFlow<Fingerprint?> = _fingerprint
    private var fingerprintOf: String? = null
    private var fingerprintJob: Job? = null
    private var pairJob: Job? = null

    /** Stored preview link → freshly fetched link that replaces it. */
    private val renewed = mutableMapOf<String, String>()
    private val renewing = mutableSetOf<String>()
    /** Stored preview links whose renewal failed; they are not asked for again. */
    private val notRenewable = mutableSetOf<String>()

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
        val susongId = song.trackId

        // Played as is: songs without a track id, links whose renewal already failed, and links
        // not about to expire.
        if (susongId == null || stored in notRenewable || !DeezerSource.isExpiring(url)) return url

        // add() is false while a renewal for this link is running, so at most one fetch per stored
        // link is in flight.
        if (renewing.add(stored)) {
            viewModelScope.launch {
                val fresh = runCatching { DeezerSource.freshPreview(susongId) }.getOrNull()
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
                Log.w("buzzr-heard", "no fingerprint: ${reason.message}")
            }
        }
    }

    /** A buzzer press: in a game it buzzes for its player; before the game it pairs a buzzer or pings its player's seat. */
    private fun onBuzzerEvent(event: BuzzEvent) {
        val game = _game.value
        if (game == null) {
            // No game yet: pair the buzzer if a player is waiting for one.
            if (!event.isBuzz() || ScreenBuzzers.playerOf(event.buzzerId) != null) return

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

        if (!event.isBuzz()) return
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

    val canVeto: StateFlow<Boolean> = hardware
        .map { all -> all.any { it.value.alive && it.value.type == BuzzerType.VETO } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _seatPing = MutableStateFlow<SeatPing?>(null)
    val seatPing: StateFlow<SeatPing?> = _seatPing

    // ---------- buzzers ----------

    fun bluetoothAllowed(): Boolean = ble.hasPermissions()

    val bluetoothOn: Boolean get() = ble.isEnabled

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
                            note = "Kein Buzzer gedrückt. Ist er an und nah genug?",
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

}
