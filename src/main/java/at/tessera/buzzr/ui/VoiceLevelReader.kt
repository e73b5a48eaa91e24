/*
 * Exposes the view model's voiceLevel as a plain function that returns a Float.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

internal class VoiceLevelReader(private val vm: GameViewModel) : () -> Float {
    override fun invoke() = vm.voiceLevel()
}
