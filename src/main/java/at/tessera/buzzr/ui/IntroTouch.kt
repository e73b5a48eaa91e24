package at.tessera.buzzr.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * One finger's gesture, followed in a single coroutine until lift-off.
 *
 *  - While the finger is down, its position is handed to the scene.
 *  - A lift-off that never wandered more than the platform's touch slop is a tap: it buzzes
 *    in if [Scene.touch] accepted the press, otherwise the scene is left.
 */
internal suspend fun AwaitPointerEventScope.introTouch(scene: Scene, u: Float, buzz: State<() -> Unit>) {
    val down = awaitFirstDown()
    var dragged = false
    val engaged = scene.touch(down.position / u)
    while (true) {
        // Only the first change is followed, so other fingers in the same gesture are ignored.
        val change = awaitPointerEvent().changes.first()
        if (!change.pressed) break
        scene.finger = change.position / u
        // Once past touch slop the gesture stays a drag, even if the finger returns.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) dragged = true
    }
    scene.release()
    if (!dragged) {
        if (engaged) {
            scene.buzz()
            buzz.value()
        } else scene.leave()
    }
}
