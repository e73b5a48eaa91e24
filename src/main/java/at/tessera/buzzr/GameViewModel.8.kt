package at.tessera.buzzr

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.LedRole
import at.tessera.buzzr.buzzer.LedRoles
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.NameClips
import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.sound.Sfx
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

private const val PAIR_TIMEOUT_MS = 15_000L

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val careerChoice =
        application.getSharedPreferences("buzzr.ui", Context.MODE_PRIVATE)

    internal val _setup = MutableStateFlow(
        SetupState(
            career = careerChoice.getBoolean("on", true),
        )
    )

    internal val _game = MutableStateFlow<GameState?>(null)
    internal val _countdown = MutableStateFlow<Int?>(null)

    internal val _welcome = MutableStateFlow<Welcome?>(null)
    internal val _shown = MutableStateFlow(false)
    internal val _practising = MutableStateFlow(false)

    private val player = PreviewPlayer(application)

    internal val sfx = Sfx(application, viewModelScope)

    internal val buzzr = Buzzr(application)

    internal val voice = BuzzrVoice(application)

    internal val nameClips = NameClips(application)

    internal val ownLines = NameClips(application, prefix = "own")

    internal var idleJob: Job? = null
    private var pairJob: Job? = null
    private var practiceTalk: Job? = null

    /** True once the intro is done; setup lines wait for it. */
    internal var greeted = false

    /** Member ids of players that were removed in setup. */
    private val sentOut = mutableSetOf<String>()

    private val ble =
        BleBuzzers(application, MacPermissions.bluetooth(application), viewModelScope)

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
        val ready = withTimeoutOrNull(PAIR_TIMEOUT_MS) {
            ble.linked.first { it[address] != null }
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
        delay(1400L)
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
            if (clean.isEmpty() || state.names.size >= 8 || clean in state.names) state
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
                poolsChanged = true,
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

    /** True while the welcome or the practice round runs. */
    internal val explaining: Boolean get() = _welcome.value != null || _practising.value

    /** Speaks a setup line, only before a game, after the intro and outside the explanations. */
    internal fun saysInSetup(moment: Moment, arg: String) {
        if (_game.value != null || !greeted || explaining) return
        comment(buzzr.say(moment, arg))
        // Idle talk restarts after every setup line.
        idle()
    }
}
