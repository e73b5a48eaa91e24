/*
 * Launches a coroutine in scope that suspends until busy first emits false.
 */
package at.tessera.buzzr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Waits until [busy] reports false. */
internal fun startListening(scope: CoroutineScope, busy: Flow<Boolean>) {
    // If busy completes without a false value, first throws NoSuchElementException.
    scope.launch { busy.first { !it } }
}
