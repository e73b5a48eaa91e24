package at.tessera.buzzr.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.music.SongPool

/**
 * Shows each pool as a plain chip, without the access, lock or selection state of the first list.
 */
private class ThemesSheetSecondItem(
    private val items: List<SongPool>,
    private val vm: GameViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val pool = items[i]
        // Onclick is remembered per vm and pool, so recomposition keeps the same handler.
        Surface(
            shape = CircleShape,
            color = Color.White.copy(0.07f),
            border = BorderStroke(1.dp, Color.White.copy(0.18f)),
            onClick = remember(vm, pool) { vm.ThemesSheetPoolAction(pool) },
            content = { ThemesSheetPoolContent(pool) },
        )
    }
}
