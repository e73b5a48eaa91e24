/*
 * Plays a timed victory overlay driven by one linear clock that runs from 0 to 4400 ms. Every
 * element takes its alpha, size or scale from that clock. Before 1300 ms a disc swells; after it,
 * staggered rings expand while the winner names pop in with a decaying wobble. The overlay fades
 * out over its last 400 ms and calls onDone when the clock ends or on tap.
 */
package at.tessera.buzzr.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.exp

/** Choreografierter Sieg-Sequenz-Overlay: Gong → Aufschlag → Nachschwingen.
 *  (~4.4 s, danach [onDone]). Tap überspringt. */
@Composable
fun WinnerSequence(names: List<String>, color: Color, onDone: () -> Unit) {
    // Holds elapsed milliseconds rather than a 0..1 fraction, so the thresholds below read
    // directly as times.
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Linear easing keeps the value equal to elapsed time. animateTo suspends until it
        // finishes, so onDone runs only after completion and is skipped if the effect is
        // cancelled.
        t.animateTo(4400f, tween(4400, easing = LinearEasing))
        onDone()
    }
    // Reading the value during composition recomposes this overlay on every animation frame.
    val p = t.value
    // Negative throughout the gong phase; zero is the impact moment at 1300 ms.
    val st = p - 1300f          // zeit seit Aufschlag
    val interaction = remember { MutableInteractionSource() }
    // Overlay alpha stays 1 until 4000 ms, is 0.5 at 4200 ms and reaches 0 at 4400 ms.
    Box(
        Modifier
            .fillMaxSize()
            // Ausblenden in den letzten 400 ms
            .graphicsLayer { alpha = ((4400f - p) / 400f).coerceIn(0f, 1f) }
            .background(Color(0xF4090814))
            .clickable(interactionSource = interaction, indication = null,
            onClickLabel = "Überspringen", onClick = onDone),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val mn = size.minDimension
            if (st < 0f) {                               // Gong: Herzschlag vor dem Aufschlag
                val q = p / 1300f
                // As q goes from 0 to 1, alpha grows from 0.1 to 0.35 and the radius from 10% to
                // 22% of the shorter side.
                drawCircle(color.copy(0.1f + q * 0.25f), mn * (0.1f + q * 0.12f))
            } else {                                     // Schockwellen ab Aufschlag
                for (i in 0 until 4) {
                    // Rings start 240 ms apart and each lives 1500 ms; the last starts at st=720
                    // and ends at st=2220, which is p=3520.
                    val w = (st - i * 240f) / 1500f
                    if (w !in 0f..1f) continue
                    // Each ring widens from 20% to 100% of the shorter side while its stroke thins
                    // from 12 dp to 2 dp and it fades out.
                    drawCircle(
                        color.copy(alpha = (1f - w) * 0.75f),
                        radius = mn * (0.2f + w * 0.8f),
                        style = Stroke((2f + (1f - w) * 10f).dp.toPx()),
                    )
                }
            }
        }
        Column(
            Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fades in over the first 400 ms; the wording depends on whether there is one winner
            // or several.
            Text(
                if (names.size == 1) "DER SIEG GEHT AN" else "DEN SIEG TEILEN SICH",
                Modifier.graphicsLayer { alpha = (p / 400f).coerceIn(0f, 1f) },
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black,
                letterSpacing = 3.sp, style = MaterialTheme.typography.labelLarge,
            )
            // Aufschlagen mit Nachschwingen
            val s = if (st < 0f) 0f else 1f + 0.4f * exp(-st / 200f) * cos(st / 85f)
            // s is 0 before impact, which hides the block. At impact it jumps to 1.4, then
            // oscillates around 1 with an amplitude that shrinks by a factor of e every 200 ms.
            Column(
                Modifier.graphicsLayer {
                    // Becomes fully opaque within 90 ms of impact.
                    alpha = (st / 90f).coerceIn(0f, 1f)
                    scaleX = s; scaleY = s
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🏆", style = MaterialTheme.typography.displayLarge)
                // Several winners are joined with ampersands into one centred block of text.
                Text(
                    names.joinToString(" & "), fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.displayMedium.copy(color = gold),
                )
            }
        }
    }
}
