package at.tessera.buzzr.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref

/** Drives the intro scene one step per frame, until it ends. */
internal suspend fun runIntroLoop(scene: Scene, t: MutableFloatState, done: State<() -> Unit>) {
    val start = Ref.LongRef()
    val prev = Ref.LongRef()
    while (!scene.isOver) withFrameNanos { now ->
        if (start.element == 0L) start.element = now
        // The first frame gets dt 0, and later gaps are capped at 0.033 s, so a 100 ms stall
        // advances only 33 ms.
        val dt = if (prev.element == 0L) 0f else ((now - prev.element) / 1_000_000_000f).coerceAtMost(0.033f)
        prev.element = now
        scene.step((now - start.element) / 1_000_000_000f, dt)
        t.floatValue = scene.now
    }
    done.value()
}
