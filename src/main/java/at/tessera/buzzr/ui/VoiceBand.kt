package at.tessera.buzzr.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

import kotlin.math.sin
import kotlin.math.sqrt

// layered oscillator traces driven by the voice level, mirror-flipped around the centre
private const val PAST = 90
private const val STEP_MILLIS = 16f

@Composable
fun VoiceBand(
    color: Color,
    level: () -> Float,
    modifier: Modifier = Modifier,
) {
    // Not observable state; the redraw comes from frame, which changes every frame.
    val history = remember { FloatArray(PAST) }
    val frame = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(Unit) {
        var last = 0L
        var baseline = 0f
        var acc = 0f
        while (true) {
            withFrameNanos { nanos ->
                val dt = if (last == 0L) 0f else ((nanos - last) / 1_000_000f).coerceAtMost(100f)
                last = nanos
                // fast attack, slow release
                baseline = maxOf(sqrt(level() * 5f).coerceIn(0f, 1f), baseline - dt / 260f)
                acc += dt
                // one sample every STEP_MILLIS, newest at index 0
                while (acc >= STEP_MILLIS) {
                    acc -= STEP_MILLIS
                    // Shifts every sample one slot older; the oldest falls off the end.
                    history.copyInto(history, 1, 0, PAST - 1)
                    history[0] = maxOf(baseline, 0.05f)   // never fully flat
                }
                frame.floatValue += dt   // drives the continuous wave phase
            }
        }
    }

    // three layered, mirror-flipped traces
    val paths = remember { List(3) { Path() } }
    val ringColors = listOf(color, Color(0xFFFF8AD8), Color(0xFF1FD6C1))
    Canvas(modifier) {
        val cy = size.height / 2f
        val midX = size.width / 2f
        val t = frame.floatValue
        // Ring 2 is drawn first, so ring 0, in the caller's colour, ends on top.
        for (ring in 2 downTo 0) {
            val path = paths[ring]
            path.rewind()
            // two mirrored halves from the centre; the layers differ in amplitude
            // and phase, and older samples shrink toward the edges
            for (sign in intArrayOf(-1, 1)) {
                for (i in 0 until PAST) {
                    // The half-width is split into PAST steps, so the last sample stops one step
                    // short of the edge.
                    val x = midX + sign * i * (midX / PAST)
                    val fade = 1f - i / PAST.toFloat()
                    // Ring amplitudes scale as 1, 0.72 and 0.44.
                    val y = cy + history[i] * cy * 0.92f * fade * (1f - ring * 0.28f) *
                        sin(i * 0.5f - t / 160f + ring * 2.1f)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
            }
            drawPath(
                path,
                color = ringColors[ring].copy(alpha = floatArrayOf(1f, 0.7f, 0.55f)[ring]),
                style = Stroke(width = floatArrayOf(4f, 2.5f, 2f)[ring] * density,
                    cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // the "now" dot the waves grow out of — swells with the voice
        drawCircle(Color.White, radius = (4f + history[0] * 9f) * density, center = Offset(midX, cy))
    }
}
