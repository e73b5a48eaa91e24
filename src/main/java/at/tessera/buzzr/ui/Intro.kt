/*
 * Plays the start intro as a Compose screen drawn in a scene coordinate system 360 units wide,
 * scaled to the screen width. A `Scene` remembered once holds the buzzr's position, the floating
 * things, notes, trail, rings, sparks and the last press time. A loop launched once gets that
 * scene and a shared time state that every layer reads. Layers stack in order: a background canvas
 * (glow, icons, notes, double strand, trail, rings), the logo letters, the buzzr face, a top
 * canvas with sparks and the landing flash, then the footer and the tap prompt. Taps go to a
 * pointer handler that gets the scene, the scale and the latest bounce callback.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.tessera.buzzr.host.Mood
import at.tessera.sdk.start.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Width of the buzzr face in scene units, so the face always takes 200/360 of the screen width.
 */
private const val FACE = 200f
/**
 * Full radius of a trail puff in scene units, before the puff's own scale and its fade shrink it.
 */
private const val HEAD = 61f
/**
 * Intro time of the landing; the glow, the icon sweep, the world layer, the strand and the white
 * flash all measure from it.
 */
private const val LAND = 0.95f
/**
 * Age at which a ring has fully faded; by then its radius is 60 + 0.8 * 520 = 476 scene units.
 */
private const val RING = 0.8f
/**
 * Age at which a trail puff's fade, and with it its radius, reaches zero.
 */
private const val TRAIL = 0.45f

/** Width of the scene's own coordinate system; everything is scaled from it to the screen. */
private const val WIDTH = 360f

/**
 * Parsed once when the file loads and reused on every draw of `TesseraMark`; its coordinates are
 * on the mark's 64-unit grid.
 */
private val TesseraStone = PathParser()
    .parsePathString("M18 4 H46 L60 18 V46 L46 60 H18 L4 46 V18 Z").toPath()

/**
 * Each stroke of the print is parsed once into its own path; `TesseraMark` moves and enlarges them
 * together as one group.
 */
private val TesseraPrint = listOf(
    "M12 10a2 2 0 0 0-2 2c0 1.02-.1 2.51-.26 4",
    "M14 13.12c0 2.38 0 6.38-1 8.88",
    "M17.29 21.02c.12-.6.43-2.3.5-3.02",
    "M2 12a10 10 0 0 1 18-6",
    "M2 16h.01",
    "M21.8 16c.2-2 .131-5.354 0-6",
    "M5 19.5C5.5 18 6 15 6 12a6 6 0 0 1 .34-2",
    "M8.65 22c.21-.66.45-1.32.57-2",
    "M9 6.8a6 6 0 0 1 9 5.2v2",
).map { PathParser().parsePathString(it).toPath() }

val TesseraGold = Color(0xFFE8BE62)

/**
 * Built from the bundled extra-bold font resource; the version line in the footer uses it.
 */
val TesseraType = FontFamily(Font(R.font.tessera_start_extrabold))

private val Night = Color(0xFF08080F)
private val Violet = Color(0xFF7A5CFF)
private val Pink = Color(0xFFFF8AD8)
private val Teal = Color(0xFF1FD6C1)

internal val NoteColors = listOf(gold, Pink, Teal, Violet)

internal val SparkColors = listOf(Color(0xFFFFE9A8), Pink, Color(0xFF1FD6C1), Color.White)

/**
 * The intro that plays when the app starts. A tap on the buzzr calls [bounces];
 * [onFinished] is called when the intro has finished.
 */
@Composable
fun Intro(bounces: () -> Unit, onFinished: () -> Unit) {
    // The loop and the touch handler below never restart, so they read the callbacks through
    // these states to call the latest ones.
    val done = rememberUpdatedState(onFinished)
    val buzz = rememberUpdatedState(bounces)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Pixels per scene unit: a 1080 px wide screen gives 3, so every canvas coordinate below
        // is multiplied by 3.
        val scale = constraints.maxWidth / WIDTH
        // Face width in dp, taking the same share of the screen width that `FACE` takes of
        // `WIDTH`.
        val face = maxWidth * (FACE / WIDTH)
        // Scene height in scene units: 2340 px at scale 3 gives 780. With no key, the scene is
        // built from the first measured size only.
        val scene = remember { Scene(constraints.maxHeight / scale) }
        // Reading `floatValue` here in composition makes every new value written to this state
        // recompose the block, so all layers pick up the new time.
        val t = remember { mutableFloatStateOf(0f) }
        val time = t.floatValue
        val touch = remember { IntroPointerHandler(scene, scale, buzz) }

        // Keyed on Unit, the loop starts once when the intro enters composition and is cancelled
        // when it leaves.
        LaunchedEffect(Unit) { runIntroLoop(scene, t, done) }

        // The scene's fade sets one alpha for everything inside this box at once.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = scene.fade(time) }
                .pointerInput(Unit) { with(touch) { invoke() } },
        ) {
            // Drawn first, so the letters, the face and the top canvas cover it.
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Night)

                // Inside this block all coordinates are scene units, scaled about the top-left
                // corner to pixels.
                scale(scale, scale, Offset.Zero) {
                    // The glow around the buzzr grows with the flight and opens fully after landing.
                    val center = Offset(scene.x, scene.y)
                    // Before landing the radius follows the flight, e.g. `flown` 0.5 gives 60 +
                    // 330 * 0.3 = 159. After landing it grows from 0.6 at 2 per second and is
                    // clamped at 1, reaching 390 by 0.2 after `LAND`.
                    val glow = 60f + 330f *
                        (if (time < LAND) scene.flown * 0.6f else (time - LAND) * 2f + 0.6f).coerceIn(0f, 1f)
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to Violet.copy(alpha = 0.55f),
                            0.5f to Pink.copy(alpha = 0.14f),
                            1f to Color.Transparent,
                            center = center,
                            radius = glow,
                        ),
                        radius = glow,
                        center = center,
                    )

                    // How much of the flight is still ahead; it sweeps and turns the floating things.
                    val anchored = if (time < LAND) 1f - scene.flown else 0f

                    // Each icon shifts against the buzzr's sideways offset from home, drifts
                    // upward with time, and is swept and turned while flight is still ahead;
                    // larger `depth` makes every one of these effects stronger.
                    for (thing in scene.things) {
                        val carry = (scene.x - scene.home.x) * 0.08f * thing.depth
                        val x = thing.x - carry
                        val height = scene.height + 120f
                        // The double modulo keeps the wrapped value in [0, height) even when it is
                        // negative. For example, -10 with height 1000 gives -10, then 990, then
                        // 990 again, and minus 60 gives 930. Icons therefore cycle from 60 units
                        // above the top to 60 units below the bottom.
                        val y = ((thing.y + 300f * anchored * thing.depth - time * 7f * thing.depth) % height + height) % height - 60f
                        // Opacity runs from 0.1 at depth 0 to 0.36 at depth 1, and the flicker on
                        // the next line multiplies it by a factor between 0.5 and 1.
                        val opacity = 0.1f + thing.depth * 0.26f
                        val life = 0.75f + 0.25f * sin(time * 1.3f + thing.x)
                        withTransform({
                            translate(x, y)
                            rotate(thing.turn + time * thing.spin + 140f * anchored * thing.depth, Offset.Zero)
                        }) {
                            // Icon size grows with depth, from 20 at depth 0 to 50 at depth 1.
                            thing(thing.kind, 20f + thing.depth * 30f, thing.color.copy(alpha = opacity * life))
                        }
                    }

                    // The world layer stays hidden until `LAND` and reaches full opacity 1/1.4 ≈
                    // 0.71 later.
                    val worldOpacity = ((time - LAND) * 1.4f).coerceIn(0f, 1f)
                    // `noteBoost` is 1 at the moment of a press and decays after it, e.g. 0.25
                    // later it is e^-1 ≈ 0.37. A press time still ahead of `time` gives 0.
                    val noteBoost = (time - scene.press).let { if (it < 0f) 0f else exp(-it * 4f) }
                    if (worldOpacity > 0f) {
                        for (note in scene.notes) {
                            val height = scene.height
                            // Notes rise as time passes and wrap around: a wrapped value of 0 puts
                            // a note 30 below the scene height, and one near height + 60 puts it
                            // 30 above the top.
                            val y = height - ((note.y + time * note.pace) % (height + 60f)) + 30f
                            val x = note.x + sin(time * 0.9f + note.y) * 10f
                            val life = 0.7f + 0.3f * sin(time * 1.7f + note.x)
                            val alpha = (0.16f + note.size * 0.2f) * worldOpacity * life
                            val size = note.size * 22f * (1f + noteBoost * 0.5f)
                            // Each note is built from an oval head, a stem and a flag, all
                            // proportional to `size`; right after a press the boost enlarges notes
                            // by up to 1.5 times.
                            drawOval(note.color.copy(alpha = alpha), Offset(x, y + 0.62f * size), Size(0.44f * size, 0.32f * size))
                            val stem = x + 0.41f * size
                            drawLine(note.color.copy(alpha = alpha), Offset(stem, y + 0.76f * size), Offset(stem, y), size * 0.09f, StrokeCap.Round)
                            drawLine(note.color.copy(alpha = alpha), Offset(stem, y), Offset(x + 0.74f * size, y + 0.24f * size), size * 0.14f, StrokeCap.Round)
                        }

                        // A twisted double strand that grows in from the left after landing.
                        val band = scene.height * 0.8f
                        // The strand reaches its full 380 units 1/0.9 ≈ 1.11 after `LAND`.
                        // Sampling starts at -10, so the strand begins off the left edge.
                        val reach = 380f * ((time - LAND) * 0.9f).coerceIn(0f, 1f)
                        // These hold the previous point of each strand so each sample joins to the
                        // one before it. On the first sample both are null, so only the points are
                        // stored and no segment is drawn.
                        var east: Offset? = null
                        var west: Offset? = null
                        var step = 0
                        var i = -10f
                        while (i <= reach) {
                            // One full twist every 118 units, scrolling sideways as time passes.
                            val phase = i / 118f * 2f * PI.toFloat() - time * 1.3f
                            // The two wobbles keep the half-width between 40 * 0.1 = 4 and 40 *
                            // 1.0 = 40, and a fresh press adds up to 24 more.
                            val half = 40f * (0.55f +
                                sin(time * 2.3f + i * 0.021f) * 0.25f +
                                sin(time * 3.7f + i * -0.05f) * 0.2f +
                                noteBoost * 0.6f)
                            // The two strands mirror each other about `band`, so they cross
                            // wherever `sin(phase)` is zero.
                            val a = Offset(i, band + sin(phase) * half)
                            val b = Offset(i, band - sin(phase) * half)
                            val along = (i / 360f).coerceIn(0f, 1f)
                            // Colour follows x: violet at 0, pink at 180 and teal at 360, clamped
                            // beyond that range.
                            val colour = if (along < 0.5f) lerp(Violet, Pink, along * 2f)
                            else lerp(Pink, Teal, along * 2f - 1f)
                            val brightness = 0.5f + 0.5f * cos(phase)
                            // One strand brightens while the other dims as `cos(phase)` changes,
                            // which alternates which strand looks in front every half twist.
                            east?.let { drawLine(colour.copy(alpha = worldOpacity * (0.35f + 0.55f * brightness)), it, a, 2.6f, StrokeCap.Round) }
                            west?.let { drawLine(colour.copy(alpha = worldOpacity * (0.9f - 0.55f * brightness)), it, b, 2.6f, StrokeCap.Round) }
                            east = a
                            west = b
                            // On every third sample, that is every 18 units, a faint rung and two
                            // white beads join the strands.
                            if (step++ % 3 == 0) {
                                drawLine(colour.copy(alpha = worldOpacity * 0.3f), a, b, 1f)
                                drawCircle(Color.White.copy(alpha = worldOpacity * (0.4f + 0.5f * brightness)), 2.2f, a)
                                drawCircle(Color.White.copy(alpha = worldOpacity * (0.9f - 0.5f * brightness)), 2.2f, b)
                            }
                            // At full reach this gives about 65 samples, from -10 to 380 in steps
                            // of 6.
                            i += 6f
                        }
                    }

                    for (shot in scene.trail) {
                        // Fade falls from 1 to 0 over `TRAIL` and shrinks the radius as well;
                        // puffs are pink for their first 0.15 and violet after that.
                        val fade = 1f - shot.age / TRAIL
                        val colour = if (shot.age < 0.15f) Pink else Violet
                        drawCircle(colour.copy(alpha = 0.35f * fade), HEAD * shot.scale * fade, Offset(shot.x, shot.y))
                    }
                    for (ring in scene.rings) {
                        val fade = 1f - ring.age / RING
                        // Ring radius starts at 60 and grows by 520 per unit of age, while the
                        // stroke thins from 6 to 1 as it fades.
                        drawCircle(Color(0xFFFFE9A8).copy(alpha = fade), 60f + ring.age * 520f, Offset(ring.x, ring.y), style = Stroke(1f + fade * 5f))
                    }
                }
            }

            // The logo letters drop in one after the other and hop on each press.
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, ((scene.home.y + 150f) * scale).roundToInt()) },
            ) {
                "buzzr".forEachIndexed { index, letter ->
                    val appear = 1.13f + 0.09f * index
                    // Letter `index` appears at 1.13 + 0.09 * index, so the first letter appears
                    // at 1.13 and the fifth at 1.49.
                    Text(
                        letter.toString(),
                        Modifier.graphicsLayer {
                            // Once a letter appears, its alpha is full within 1/9. It starts 80
                            // scene units above its place and settles in a damped bounce. Each
                            // press adds a hop of up to 16 units that decays with `exp(-5 t)`,
                            // with `index * 0.8` offsetting each letter's timing.
                            val phase = time - appear
                            val hop = (time - scene.press).let { if (it < 0f) 0f else exp(-it * 5f) * 16f * abs(sin(it * 18f + index * 0.8f)) }
                            alpha = (phase * 9f).coerceIn(0f, 1f)
                            translationY = if (phase > 0f) (-80f * exp(-phase * 7f) * cos(phase * 15f) - hop) * scale else 0f
                        },
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.displayLarge.copy(color = gold),
                    )
                }
            }

            // The mood is chosen again on every frame from the scene and the current time.
            val mood = if (scene.laughs(time)) Mood.LAUGH else Mood.SMIRK
            // The pose lambda's second flag is true for the first 0.16 after a press, and its
            // third flag is true during the first 0.12 of every 3.7 cycle of time.
            BuzzrFace(
                mood,
                false,
                modifier = Modifier
                    .width(face)
                    .graphicsLayer {
                        val landed = scene.squash(time)
                        // The pivot sits at 190/440 of the face height. The translations then put
                        // that pivot exactly on the scene position in pixels, so squash, scale and
                        // tilt all act around it.
                        transformOrigin = TransformOrigin(0.5f, 190f / 440f)
                        translationX = scene.x * scale - size.width / 2f
                        translationY = scene.y * scale - size.height * 190f / 440f
                        // A squash of 0.2 gives 1.2 times the width and 0.8 times the height, so
                        // the face flattens on landing.
                        scaleX = scene.scale * (1f + landed)
                        scaleY = scene.scale * (1f - landed)
                        // The scene's tilt is in radians and is converted to the degrees
                        // `rotationZ` expects.
                        rotationZ = scene.tilt * (180f / PI.toFloat())
                    },
                pose = {
                    val sincePress = time - scene.press
                    Pose(
                        scene.look(time),
                        sincePress in 0f..0.16f,
                        time % 3.7f < 0.12f,
                    )
                },
            )

            // Sparks on top of the buzzr, and a white flash right after landing.
            Canvas(Modifier.fillMaxSize()) {
                // Sparks are drawn after the face so they cover it; each one fades linearly over
                // its own `life`.
                scale(scale, scale, Offset.Zero) {
                    for (spark in scene.sparks) {
                        drawCircle(spark.color.copy(alpha = 1f - spark.age / spark.life), 2.6f, Offset(spark.x, spark.y))
                    }
                }

                val shock = time - LAND
                // Outside the scale block, `drawRect` with no size fills the whole canvas; the
                // flash falls from 0.75 alpha to 0 over 0.22 after `LAND`.
                if (shock in 0f..0.22f) {
                    drawRect(Color.White.copy(alpha = (1f - shock / 0.22f) * 0.75f))
                }
            }

            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp)
                    .graphicsLayer {
                        // The footer starts appearing at 1.6 and reaches its cap of 0.9 at about
                        // 1.6 + 1/1.5 ≈ 2.27.
                        alpha = ((time - 1.6f) * 1.5f).coerceIn(0f, 1f) * 0.9f
                    },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "made by nightowl",
                        color = Color(0xFFB9B6C6),
                        fontSize = 13.sp,
                    )
                    // The mark sits at 22 dp between the two credit texts, and `TesseraMark`
                    // scales its grid to that size.
                    TesseraMark(Modifier.size(22.dp))
                    Text(
                        "lumen",
                        color = TesseraGold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                }
                Text(
                    "Version 0.2.171",
                    color = Color(0xFF8E8B9C),
                    fontSize = 12.sp,
                    fontFamily = TesseraType,
                )
            }

            // Placed 260 scene units below home, the prompt fades in from 2.2 over 0.5 and then
            // pulses between 0.3 and 0.8 alpha. It stays hidden once the scene's press time is
            // positive.
            Text(
                "Tipp auf den Buzzer",
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, ((scene.home.y + 260f) * scale).roundToInt()) }
                    .graphicsLayer {
                        // The prompt pulses until the first press and then disappears.
                        alpha = if (scene.press > 0f) 0f else
                            ((time - 2.2f) * 2f).coerceIn(0f, 1f) *
                                (0.55f + 0.25f * sin(time * 3f))
                    },
                color = Color(0xFFEDECF4),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Draws one music icon of size [s] centred on the origin. */
private fun DrawScope.thing(kind: Kind, s: Float, ink: Color) {
    // Stroke width is 7% of the icon size, so a 50-unit icon uses 3.5. Every kind is drawn around
    // the origin, so the caller's translate and rotate place and spin it.
    val line = s * 0.07f
    val stroke = Stroke(line, cap = StrokeCap.Round)
    when (kind) {
        Kind.RECORD -> {
            drawCircle(ink, s / 2f, Offset.Zero, style = stroke)
            drawCircle(ink.copy(alpha = ink.alpha * 0.5f), s * 0.37f, Offset.Zero, style = Stroke(line * 0.4f))
            drawCircle(ink.copy(alpha = ink.alpha * 0.5f), s * 0.27f, Offset.Zero, style = Stroke(line * 0.4f))
            drawCircle(ink, s * 0.14f, Offset.Zero)
        }
        Kind.SLEEVE -> {
            // The faint circle is offset to the right and drawn before the square, so it peeks out
            // from behind the square's outline.
            drawCircle(ink.copy(alpha = ink.alpha * 0.6f), s * 0.42f, Offset(s * 0.22f, 0f), style = Stroke(line * 0.6f))
            drawRoundRect(ink, Offset(-s / 2f, -s / 2f), Size(s, s), CornerRadius(s * 0.08f), style = stroke)
            drawCircle(ink, s * 0.15f, Offset(0f, -s * 0.14f))
            drawArc(ink, 180f, 180f, true, Offset(-s * 0.28f, s * 0.08f), Size(s * 0.56f, s * 0.5f))
        }
        Kind.GUITAR -> {
            drawCircle(ink, s * 0.26f, Offset(0f, s * 0.24f), style = stroke)
            drawCircle(ink, s * 0.19f, Offset(0f, -s * 0.06f), style = stroke)
            drawCircle(ink, line, Offset(0f, s * 0.14f))
            drawLine(ink, Offset(0f, s * 0.06f), Offset(0f, -s * 0.62f), line * 1.3f, cap = StrokeCap.Round)
            drawLine(ink, Offset(-s * 0.07f, -s * 0.64f), Offset(line, -s * 0.64f), line * 2.2f, cap = StrokeCap.Round)
        }
        Kind.KEYS -> {
            drawRoundRect(ink, Offset(-s / 2f, -s * 0.28f), Size(s, s * 0.56f), CornerRadius(s * 0.05f), style = stroke)
            // Four thin dividers split the outline into fifths.
            for (i in 1..4) drawLine(ink, Offset(-s / 2f + i * s / 5f, -s * 0.28f), Offset(-s / 2f + i * s / 5f, s * 0.28f), line * 0.6f)
            // Filled bars are centred on dividers 1, 2 and 4 and cover the upper part of the
            // outline.
            for (i in listOf(1, 2, 4)) drawRect(ink, Offset(-s / 2f + i * s / 5f - s * 0.05f, -s * 0.28f), Size(s * 0.1f, s * 0.32f))
        }
        Kind.MIC -> {
            drawCircle(ink, s * 0.2f, Offset(0f, -s * 0.28f))
            drawLine(ink, Offset(0f, -s * 0.06f), Offset(0f, s * 0.46f), line * 2f, cap = StrokeCap.Round)
            drawArc(ink, 20f, 140f, false, Offset(-s * 0.28f, -s * 0.56f), Size(s * 0.56f, s * 0.56f), style = stroke)
        }
        Kind.HEADPHONES -> {
            drawArc(ink, 180f, 180f, false, Offset(-s * 0.4f, -s * 0.4f), Size(s * 0.8f, s * 0.8f), style = stroke)
            drawRoundRect(ink, Offset(-s * 0.5f, -s * 0.02f), Size(s * 0.2f, s * 0.38f), CornerRadius(line))
            drawRoundRect(ink, Offset(s * 0.3f, -s * 0.02f), Size(s * 0.2f, s * 0.38f), CornerRadius(line))
        }
        Kind.DRUM -> {
            drawOval(ink, Offset(-s * 0.42f, -s * 0.2f), Size(s * 0.84f, s * 0.3f), style = stroke)
            drawLine(ink, Offset(-s * 0.42f, -s * 0.05f), Offset(-s * 0.42f, s * 0.3f), line, cap = StrokeCap.Round)
            drawLine(ink, Offset(s * 0.42f, -s * 0.05f), Offset(s * 0.42f, s * 0.3f), line, cap = StrokeCap.Round)
            drawArc(ink, 0f, 180f, false, Offset(-s * 0.42f, s * 0.15f), Size(s * 0.84f, s * 0.3f), style = stroke)
            drawLine(ink, Offset(-s * 0.1f, -s * 0.1f), Offset(-s * 0.5f, -s * 0.5f), line, cap = StrokeCap.Round)
            drawLine(ink, Offset(s * 0.1f, -s * 0.1f), Offset(s * 0.5f, -s * 0.5f), line, cap = StrokeCap.Round)
        }
    }
}

/**
 * Draws the gold mark: a dark-filled stone with a gold outline and the print strokes on top, on a
 * 64-unit grid scaled to the modifier's width.
 */
@Composable
fun TesseraMark(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The mark is drawn on a 64-unit grid.
        val scale = size.width / 64f
        scale(scale, scale, Offset.Zero) {
            // The fill is drawn before the outline, so the gold stroke stays on top of the dark
            // body.
            drawPath(TesseraStone, Color(0xFF14120E))
            drawPath(TesseraStone, TesseraGold, style = Stroke(2.4f, join = StrokeJoin.Round))
            withTransform({
                // Translating by 14 and then scaling by 1.5 maps a print point at (24, 24) to (50,
                // 50), which leaves 14 units of margin on each side of the grid.
                translate(14f, 14f)
                scale(1.5f, 1.5f, Offset.Zero)
            }) {
                for (print in TesseraPrint) {
                    drawPath(print, TesseraGold, style = Stroke(1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}
