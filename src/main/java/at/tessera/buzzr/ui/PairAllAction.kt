/*
 * A no-argument callback object that forwards each invocation to the view model's pairAll.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class PairAllAction(private val viewModel: GameViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.pairAll()
    }
}
