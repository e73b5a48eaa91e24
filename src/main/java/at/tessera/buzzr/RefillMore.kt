package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.music.SongPool
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/** Deal more songs from every theme into the running game; a failed fetch is only logged. */
private suspend fun GameViewModel.refillMore(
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
            GameViewModel.dealt(
                themes.map { pool -> async { music.songs(pool, each * 2, setup.cut(pool)) } }
                    .map { it.await() }
            )
        }
    }.onFailure { Log.w("buzzr-heard", "more songs: ${it.message}") }.getOrNull()?.let { fresh ->
        _game.update { it?.let { game -> GameViewModel.withMore(game, fresh) } }
    }
}
