package at.tessera.buzzr.ui

import at.tessera.buzzr.GameViewModel

/**
 * Returns the same value as SongStageFirstPosition: both call vm.songPosition().
 */
internal class SongStageSecondPosition(private val vm: GameViewModel) : () -> Int {
    override fun invoke() = vm.songPosition()
}
