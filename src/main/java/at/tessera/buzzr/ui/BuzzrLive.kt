package at.tessera.buzzr.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import at.tessera.buzzr.host.Mood
import at.tessera.buzzr.host.Says
import kotlinx.coroutines.delay

/**
 * Buzzr's face next to a [header]. While he has a line, the header fades
 * out and a speech bubble with the line takes its place.
 */
@Composable
fun BuzzrLive(
    says: Says?,
    speaking: Boolean,
    lookAt: Offset,
    stir: Any?,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    // Root position the face travels to while set; null = no travel.
    travelTo: Offset? = null,
    travelSize: Dp = FACE,
    // While travelling, shows a puzzled face instead of a thinking one.
    puzzled: Boolean = false,
    header: @Composable () -> Unit,
) {
    var hasLine by remember { mutableStateOf(false) }
    var taps by remember { mutableIntStateOf(0) }
    // Brief laugh after each tap.
    var laughs by remember { mutableStateOf(false) }
    var isBlinking by remember { mutableStateOf(false) }
    // Vertical hop offset: snapped to -1 and sprung back to 0 on each stir or tap.
    val hop = remember { Animatable(0f) }

    // A new line shows; unless it is being spoken, it hides after LINGER_MILLIS.
    LaunchedEffect(says?.id, speaking) {
        // A null line hides the bubble. Keying on id means a repeated line with the same id
        // doesn't restart the timer.
        if (says == null) { hasLine = false; return@LaunchedEffect }
        hasLine = true
        // While speaking, the line stays. When speaking turns false, the effect restarts and the
        // full linger runs from that moment.
        if (!speaking) { delay(LINGER_MILLIS); hasLine = false }
    }
    LaunchedEffect(taps) {
        // Skips the initial composition. Each further tap restarts the 700ms laugh.
        if (taps == 0) return@LaunchedEffect
        laughs = true; delay(700); laughs = false
    }
    // Idle blink loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3400)
            isBlinking = true; delay(120); isBlinking = false
        }
    }
    // Also runs once on first composition, so the face hops when it first appears.
    LaunchedEffect(stir, taps) {
        // Snapped down first, so a restart mid-spring still starts from -1, then sprung home.
        hop.snapTo(-1f)
        hop.animateTo(0f, spring(0.35f, 400f))
    }

    // Header is hidden while there's a line.
    val slot by animateFloatAsState(if (hasLine) 0f else 1f, tween(200), label = "header")
    // Horizontal gaze follows lookAt.x.
    val lean by animateFloatAsState(lookAt.x, spring(stiffness = 200f), label = "gaze")

    Row(
        modifier
            .fillMaxWidth()
            // Above its siblings, so the bubble can overflow downward over them.
            .zIndex(1f),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        val face = remember { MutableInteractionSource() }
        // A laugh wins over travel, and travel wins over the line's mood.
        val mood = when {
            laughs -> Mood.LAUGH
            travelTo != null -> if (puzzled) Mood.PUZZLED else Mood.THINK
            // Falls back to SMIRK if says turned null while the line is still showing.
            hasLine -> says?.mood ?: Mood.SMIRK
            else -> Mood.SMIRK
        }
        // Root centre of the face's home slot, and the last travel destination.
        var faceCenter by remember { mutableStateOf<Offset?>(null) }
        var travelOrigin by remember { mutableStateOf(Offset.Zero) }
        val travelTarget = when {
            travelTo == null -> 0f
            else -> { travelOrigin = travelTo; if (faceCenter != null) 1f else 0f }
        }
        val travel by animateFloatAsState(
            travelTarget,
            spring(0.75f, 200f),
            label = "travel",
        )
        // Back-and-forth sway used while travelling.
        val thinking = rememberInfiniteTransition(label = "thinking")
        val gaze by thinking.animateFloat(-1f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "wander")
        val ratio = travelSize.value / FACE.value
        Box(
            Modifier.width(FACE).onGloballyPositioned { coords ->
                val p = coords.positionInRoot(); faceCenter = p + Offset(coords.size.width / 2f, coords.size.height / 2f)
            },
        ) {
            BuzzrFace(
                mood,
                speaking,
                Modifier
                    .width(FACE)
                    // Moves and scales the face from its home slot toward travelOrigin.
                    .graphicsLayer {
                        val home = faceCenter ?: Offset.Zero
                        translationX = (travelOrigin.x - home.x) * travel
                        translationY = (travelOrigin.y - home.y) * travel
                        // Scale runs linearly from 1 to ratio. With ratio 2 and travel 0.5, the
                        // scale is 1.5.
                        scaleX = (ratio - 1f) * travel + 1f; scaleY = scaleX
                    }
                    // Hop and tilt: gaze lean at home, sway while travelling.
                    .graphicsLayer {
                        translationY = hop.value * 8.dp.toPx()
                        val pull = (1f - travel) * lean * 6f
                        // The home lean fades out as the sway fades in. At home with lean 0.5 the
                        // tilt is 3°, and a hop at -1 adds -8° and lifts the face 8dp.
                        rotationZ = pull + travel * gaze * 7f + hop.value * 8f
                    }
                    .clickable(interactionSource = face, indication = null, onClickLabel = "Buzzr ärgern") { taps++; onTap() },
                pose = {
                    Pose(Offset(lean, lookAt.y) * (1f - travel) + Offset(gaze * 0.7f, -0.8f) * travel, laughs, isBlinking)
                },
            )
        }
        Box(Modifier.weight(1f)) {
            // Alpha only, so the header keeps its size in the layout. The bubble matches that size
            // but may grow past it downward.
            Box(Modifier.graphicsLayer { alpha = slot }) { header() }
            androidx.compose.animation.AnimatedVisibility(
                visible = hasLine,
                modifier = Modifier.matchParentSize().wrapContentHeight(Alignment.Top, unbounded = true),
                enter = fadeIn(tween(160)) + scaleIn(spring(0.5f, 400f), initialScale = 0.6f, transformOrigin = TransformOrigin(0f, 0.5f)),
                exit = fadeOut(tween(200)),
            ) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 4.dp, topEnd = 18.dp, bottomStart = 18.dp, bottomEnd = 18.dp), color = Color(0xF21B1C22), contentColor = MaterialTheme.colorScheme.onSurface, border = BorderStroke(1.dp, Color.White.copy(alpha = 0.16f))) {
                    // Empty text keeps the bubble valid during its fade-out after says becomes
                    // null.
                    Text(says?.line.orEmpty(), Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 4, lineHeight = 18.sp)
                }
            }
        }
    }
}

private const val LINGER_MILLIS = 4000L

private val FACE = 52.dp
