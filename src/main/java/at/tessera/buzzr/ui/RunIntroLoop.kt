/*
 * Runs a frame loop that gives the scene its elapsed seconds and a capped per-frame delta, then
 * calls done once the scene ends.
 */
package at.tessera.buzzr.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/** Drives the intro scene one step per frame, until it ends. */
internal suspend fun runIntroLoop(scene: Scene, t: MutableFloatState, done: State<() -> Unit>) {
    var start = 0L
    var prev = 0L
    while (!scene.isOver) withFrameNanos { now ->
        if (start == 0L) start = now
        // The first frame gets a dt of 0, and a 100 ms gap is capped to 0.033 s.
        val dt = if (prev == 0L) 0f else ((now - prev) / 1_000_000_000f).coerceAtMost(0.033f)
        prev = now
        scene.step((now - start) / 1_000_000_000f, dt)
        t.floatValue = scene.now
    }
    done.value()
}
