/*
 * Adapts GameViewModel to the FlowCollector interface, so collecting a BuzzEvent flow with this
 * object hands every emitted event to the model in emission order.
 */
package at.tessera.buzzr

import at.tessera.buzzr.buzzer.BuzzEvent
import kotlinx.coroutines.flow.FlowCollector

/** Routes emitted buzzer events into [GameViewModel.onBuzzerEvent]. */
class BuzzEventCollector(
    private val model: GameViewModel,
) : FlowCollector<BuzzEvent> {
    override suspend fun emit(value: BuzzEvent) {
        model.onBuzzerEvent(value)
    }
}
