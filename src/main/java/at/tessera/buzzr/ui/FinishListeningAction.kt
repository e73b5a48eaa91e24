/*
 * Wraps the view model's finishListening call as a plain callback.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class FinishListeningAction(private val vm: GameViewModel) : () -> Unit {
    override fun invoke() = vm.finishListening()
}
