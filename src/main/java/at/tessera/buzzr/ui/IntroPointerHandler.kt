/*
 * Pointer-input block that hands each gesture, one after another, to introTouch with the same
 * scene, u and buzz state.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal class IntroPointerHandler(
    private val scene: Scene,
    private val u: Float,
    private val buzz: State<() -> Unit>,
) {
    suspend operator fun PointerInputScope.invoke() = awaitEachGesture {
        introTouch(scene, u, buzz)
    }
}
