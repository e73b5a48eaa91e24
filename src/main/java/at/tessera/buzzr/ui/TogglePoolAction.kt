/*
 * Usable wherever a () -> Unit is expected; each call passes its fixed genre to the view model's
 * togglePool.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.music.SongPool

internal class TogglePoolAction(
    private val vm: GameViewModel,
    private val genre: SongPool,
) : () -> Unit {
    override fun invoke() {
        vm.togglePool(genre)
    }
}
