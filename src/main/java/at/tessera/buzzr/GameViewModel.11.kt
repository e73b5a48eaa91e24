package at.tessera.buzzr

import android.app.Application
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.BuzzrVoice
import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.host.Says
import at.tessera.buzzr.music.PreviewPlayer
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.SongRanks
import at.tessera.buzzr.sound.Sfx
import at.tessera.buzzr.speech.Heard
import at.tessera.buzzr.speech.Whisper
import at.tessera.sdk.login.TesseraConsent
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private var accepted: Pair<GameState, Heard>? = null
    private var autoJob: Job? = null
    private var loaded: Whisper? = null

    /** A line prepared for a wrong answer, used only if the buzz ends unsolved. */
    private var missing: Moment? = null
    private var ranksJob: Job? = null

    private val ble = BleBuzzers(application)

    /** Plays the song previews. */
    private val player = PreviewPlayer(application)

    private val _game = MutableStateFlow<GameState?>(null)
    private val _countdown = MutableStateFlow<Int?>(null)

    private val _says = MutableStateFlow<Says?>(null)
    val says: StateFlow<Says?> = _says.asStateFlow()

    val buzzr: Buzzr = Buzzr()
    private val voice = BuzzrVoice(application)

    private val answeredHere = mutableMapOf<Int, Answered>()
    private val _ranks = MutableStateFlow<SongRanks?>(null)
    private val _holder = MutableStateFlow<ImageBitmap?>(null)
    private val sfx = Sfx(application)
    private val _canVeto = MutableStateFlow(false)
    private val _practising = MutableStateFlow(false)
    private val practiceSaid = mutableSetOf<Practice.Spot>()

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
        val spiel = when {
            !_practising.value -> emptyList()
            else -> Practice.spotsFor(prev, next).filter(practiceSaid::add)
        }

        when {
            // A practice explanation replaces the host line for this move.
            spiel.isNotEmpty() -> practiceSays(spiel)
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

    /** A buzz and what was heard after it. */
    private class Answered(
        val buzz: OpenBuzz,
        val heard: Heard?,
        val samples: FloatArray?,
        val spokeAfterMillis: Int?,
    )

    companion object {
        /** The moment `days` from now, to the second, as ISO-8601. */
        internal fun until(days: Long): String =
            Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

        /** Whether a target game is about to run out of challenges in this round. */
        fun needsMore(state: GameState): Boolean =
            state.target != null && !state.isTargetReached && state.phase != Phase.GAME_END &&
                state.round.challenges.lastIndex - state.challengeIndex < 3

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

    class ConsentAsk(val kind: Remember.Said, val consent: TesseraConsent)

    internal class OpenBuzz(val playerId: Int, val atMillis: Int, val clock: Long)
}
