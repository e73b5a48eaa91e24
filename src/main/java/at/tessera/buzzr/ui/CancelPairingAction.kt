/*
 * A no-argument callback object that forwards each invocation to the view model's cancelPairing.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class CancelPairingAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelPairing()
    }
}
