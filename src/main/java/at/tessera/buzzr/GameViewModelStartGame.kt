package at.tessera.buzzr

import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Player
import at.tessera.buzzr.game.Round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlin.math.max

/**
 * The deal: picks the themes, loads their songs in parallel and hands the view model a fresh
 * [GameState]. Any failure is caught and reported in the setup state.
 */
internal suspend fun GameViewModel.loadGame(scope: CoroutineScope, state: SetupState) {
    val built = runCatching {
        val target = state.target
        // Songs needed: target per player plus ten spare, e.g. target 5 with 3 players gives 25.
        val need = target * state.names.size + 10
        // At least four themes, or as many as were chosen.
        val selected =
            GameViewModel.themesFor(state.playable, state.chosenPlayable, max(4, state.chosenPlayable.size)).distinct()
        gameThemes = selected
        // Split the song need evenly over those themes (rounded up) and load them all in parallel.
        val perPack = (need + selected.size - 1) / selected.size
        val parts = selected.map { pack ->
            scope.async { music.songs(pack, perPack, state.cut(pack)) }
        }.map { it.await() }
        // Surplus beyond need is dropped; only fewer songs than target fails the deal.
        val songs = GameViewModel.dealt(parts).take(need)
        if (songs.size < target) error("Die Auswahl hat zu wenige abspielbare Songs.")
        listOf(Round("Erkennst du den Song?", songs))
    }
    built.onSuccess { rounds ->
        _setup.update { it.copy(busy = false) }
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
        _setup.update { it.copy(busy = false, error = "Spiel konnte nicht geladen werden: ${e.message}") }
    }
}
