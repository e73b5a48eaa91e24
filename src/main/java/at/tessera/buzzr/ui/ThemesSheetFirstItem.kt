package at.tessera.buzzr.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.SetupState
import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.SongPool

private class ThemesSheetFirstItem(
    private val items: List<SongPool>,
    private val state: SetupState,
    private val vm: GameViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val pool = items[i]
        val access = state.access(pool)
        val picked = pool.id in state.chosenPools
        val locked = access is Access.Locked
        val note = state.noteOn(pool)
        // Null unless access is Open and names a member to take the color from.
        val color = (access as? Access.Open)?.through?.let { state.colorOfMember(it) }
        // Keyed on vm and pool so recomposition keeps the same action, rebuilt only when either
        // changes.
        Sleeve(pool, picked, locked, note, color, remember(vm, pool) { vm.ThemesSheetPoolAction(pool) })
    }
}
