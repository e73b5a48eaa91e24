package at.tessera.buzzr

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * On every emission, atomically re-applies [SetupState.withStarters] to the
 * model's current setup state; the emitted value itself is not used.
 */
class SetupStateCollector(private val model: GameViewModel) : FlowCollector<SetupState> {
    override suspend fun emit(value: SetupState) {
        // update retries on contention, so the withStarters lambda may run more than once; the
        // emitted state is ignored.
        model._setup.update { it.withStarters() }
    }
}
