package at.tessera.buzzr.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press-and-hold gesture: calls [press] on finger-down, then waits until the finger lifts
 * or the gesture is cancelled. [isDown] is true while the finger is held.
 */
internal suspend fun AwaitPointerEventScope.pressAndHold(press: () -> Unit, isDown: MutableState<Boolean>) {
    awaitFirstDown()
    // isDown is set before press() runs, so the callback already sees the finger as held.
    isDown.value = true
    press()
    waitForUpOrCancellation()
    // Runs after either a lift or a cancel, because a cancel returns null rather than throwing.
    isDown.value = false
}
