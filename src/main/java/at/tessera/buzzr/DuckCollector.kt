/*
 * Lets a Boolean flow drive PreviewPlayer ducking: each collected value is passed to the player
 * unchanged, with no filtering or deduplication.
 */
package at.tessera.buzzr

import at.tessera.buzzr.music.PreviewPlayer
import kotlinx.coroutines.flow.FlowCollector

/** Routes emitted values into [PreviewPlayer.duck]. */
class DuckCollector(
    private val player: PreviewPlayer,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        player.duck(value)
    }
}
