package at.tessera.buzzr.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.SetupState
import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.SongPool

private class GenreItemContent(
    private val items: List<SongPool>,
    private val state: SetupState,
    private val vm: GameViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val genre = items[i]
        val access = state.access(genre)
        // Chosen pools are matched by genre.id, not by the genre object.
        val chosen = state.chosenPools.contains(genre.id)
        val locked = access is Access.Locked
        val rules = noteOn(state, genre)
        // Only Open access can name a member it came through; Locked access or a null through
        // leaves blob null.
        val blob: Color? = if (access is Access.Open) {
            access.through
                ?.let { colorOfMember(state, it) }
        } else null
        // Keyed on vm and genre, so recompositions reuse one action and a new one is made only
        // when either changes.
        val toggle = remember(vm, genre) {
            TogglePoolAction(vm, genre)
        }
        Sleeve(genre, chosen, locked, rules, blob, toggle)
    }
}
