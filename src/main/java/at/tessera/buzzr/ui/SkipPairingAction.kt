/*
 * A no-argument callback object that forwards each invocation to the view model's skipPairing.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class SkipPairingAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.skipPairing()
    }
}
