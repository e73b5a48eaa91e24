/*
 * Shared visual pieces for screens: two gradient brushes, a full-screen backdrop that paints one
 * of them, a spring pop-in wrapper, a breathing scale helper and an animated bar graphic. The
 * composables do not depend on each other. Callers wrap content in StageBackground or PopIn, and
 * apply pulse's returned factor themselves as a scale.
 */
package at.tessera.buzzr.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sin

val Stage = Brush.verticalGradient(
    listOf(Color(0xFF2A1B6B), Color(0xFF141033), Color(0xFF08080F)),
)

val Gold = Brush.linearGradient(listOf(Color(0xFFFFE08A), Color(0xFFE8A33D)))

/** Paint the stage gradient behind a whole screen. */
@Composable
fun StageBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Stage)) { content() }
}

/** Scale content in with a spring whenever [key] changes. */
@Composable
fun PopIn(key: Any?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Keying both remember and LaunchedEffect on key gives a fresh Animatable at 0.55 and restarts
    // the spring on each change. Damping 0.42 is below 1, so the scale overshoots past 1 before
    // settling.
    val scale = remember(key) { Animatable(0.55f) }
    LaunchedEffect(key) { scale.animateTo(1f, spring(0.42f, 400f)) }
    // Reading scale inside the graphicsLayer block updates the layer without recomposing content.
    Box(modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }) { content() }
}

/** A gentle breathing scale factor while [active]; 1 otherwise. */
@Composable
fun pulse(active: Boolean, strength: Float = 0.035f): Float {
    // When inactive, it returns a fixed 1 and starts no transition.
    if (!active) return 1f
    val transition = rememberInfiniteTransition(label = "pulse")
    // With the default strength it swings from 1.0 to 1.035 over 650 ms, then back.
    val scale by transition.animateFloat(
        1f, 1f + strength,
        infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "pulse",
    )
    return scale
}

/** Simulated sound-level bars. */
@Composable
fun Equalizer(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "equalizer")
    // Phase runs linearly from 0 to 2π in 1500 ms and then restarts.
    val phase by transition.animateFloat(
        0f, 2f * Math.PI.toFloat(),
        infiniteRepeatable(tween(1500, easing = LinearEasing)),
        label = "equalizer",
    )
    Canvas(modifier.size(width = 200.dp, height = 84.dp)) {
        val barCount = 11
        // Eleven bars plus ten equal gaps make 21 slots, so at 200 dp each slot is about 9.5 dp.
        val barWidth = size.width / (barCount * 2 - 1)
        for (i in 0 until barCount) {
            // h stays between 0.2 and 1. The multipliers 1, 2 and 3 are whole numbers, so the bars
            // match at the 2π restart. At phase 0, bar 0 gives sin 0, so h = 0.2.
            val h = 0.2f + 0.8f * abs(sin(phase * (1 + i % 3) + i * 0.9f))
            val barHeight = size.height * h
            // Bars sit in every other slot and grow up from the bottom edge.
            drawRoundRect(
                color = color,
                topLeft = Offset(i * 2 * barWidth, size.height - barHeight),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}
