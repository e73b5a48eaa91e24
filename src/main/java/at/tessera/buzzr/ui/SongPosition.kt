/*
 * Exposes the view model's songPosition as a plain function that returns an Int.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class SongPosition(private val vm: GameViewModel) : () -> Int {
    override fun invoke() = vm.songPosition()
}
