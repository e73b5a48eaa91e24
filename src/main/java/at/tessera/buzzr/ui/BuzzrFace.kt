/*
 * Draws an animated mascot on a Compose Canvas and, in BuzzrBar, sets it beside a speech bubble
 * that shows the current line. A mood picks the eye and mouth outlines from BUZZR_FACES, and these
 * are parsed into paths once per mood; the body's fixed paths come from Body. One repeating angle,
 * anim, drives the idle bob, the talking mouth bars, the thought bubbles and the floating question
 * marks. An optional pose, read on each draw, can press the knob and, for two moods, replace the
 * stock eyes with eyes that look around and blink. Later draw calls paint over earlier ones, so
 * the order of the steps sets the layering.
 */
package at.tessera.buzzr.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import at.tessera.buzzr.host.Mood
import at.tessera.buzzr.host.Says

import kotlin.math.abs
import kotlin.math.sin

// Every path is in a 400x440 space; the canvas scales the whole body to its width.

private val Glow = Color(0xFFEAFFFB)
private val QuestionInk = Color(0xFFFFE9A8)
private val Visor = Color(0xFF0D0B1F)

/**
 * The gradient's y range is in path space, because it is used inside the canvas scale and bob
 * translate. It therefore stretches over the body and moves with it.
 */
private val GoldFill = Brush.verticalGradient(
    listOf(Color(0xFFFFE9A8), Color(0xFFE8A33D)),
    startY = 18f,
    endY = 372f,
)

/**
 * The centre (163, 146) sits up and to the left of the head's centre (200, 190). The radius of 207
 * reaches past the head's radius of 122, so the last colour stop falls outside the head's lower
 * right.
 */
private val Skin = Brush.radialGradient(
    0f to Color(0xFFFFF6C9),
    0.3f to Color(0xFFFF8AD8),
    0.62f to Color(0xFF7A5CFF),
    1f to Color(0xFF1FD6C1),
    center = Offset(163f, 146f),
    radius = 207f,
)

/**
 * The centre (194, 38) and radius 38 are in path space, in the same place as paths.knob. The
 * gradient is not shifted by the press translate, so a pressed knob moves through a fixed
 * gradient.
 */
private val Knob = Brush.radialGradient(
    0f to Color(0xFFFFB0A0),
    0.5f to Color(0xFFFF3D5A),
    1f to Color(0xFFA80F3C),
    center = Offset(194f, 38f),
    radius = 38f,
)

/**
 * Builds an SVG circle as two half arcs: it starts at the leftmost point, sweeps to the rightmost
 * and back, then closes. For example, circle(248, 188, 15) gives "M233 188 a15 15 0 1 0 30 0 a15
 * 15 0 1 0 -30 0Z".
 */
private fun circle(cx: Int, cy: Int, r: Int): String =
    "M${cx - r} $cy a$r $r 0 1 0 ${2 * r} 0 a$r $r 0 1 0 ${-2 * r} 0Z"

/**
 * Parses SVG path data, relative commands included, into a Compose Path.
 */
internal fun path(data: String): Path = PathParser().parsePathString(data).toPath()

/**
 * Keeps the part's filled flag, so the draw loops can choose Fill or the ink stroke for each
 * shape.
 */
private fun shape(part: Part): Drawn = Drawn(path(part.data), part.filled)

/**
 * Each Part is an outline in the 400x440 space; a second argument of true marks it as filled.
 * Every mood that BuzzrFace may receive needs an entry here, because the lookup there uses
 * getValue.
 */
private val BUZZR_FACES = mapOf(
    Mood.SMIRK to Features(
        eyes = listOf(
            Part("M134 192 q22 -10 44 0"), Part("M134 192 q22 10 44 0"), // left eye
            Part(circle(248, 188, 15)),                                  // right eye, open
            Part("M228 164 q20 -14 42 -4"),                              // right brow
        ),
        mouth = listOf(Part("M168 224 q34 16 66 -10")),                  // the smirk
    ),
    Mood.LAUGH to Features(
        eyes = listOf(
            Part("M132 198 q22 -26 44 0"),                               // closed happy eye
            Part("M226 198 q22 -26 44 0"),                               // closed happy eye
        ),
        mouth = listOf(Part("M166 216 h68 q-6 30 -34 30 q-28 0 -34 -30z", true)), // open, laughing
    ),
    Mood.IMPRESSED to Features(
        eyes = listOf(
            Part(circle(155, 190, 17)), Part(circle(247, 190, 17)),      // wide
            Part(circle(155, 190, 4), true), Part(circle(247, 190, 4), true), // pupils, filled
        ),
        mouth = listOf(
            Part("M190 228 a10 12 0 1 0 20 0 a10 12 0 1 0 -20 0Z"),     // o
        ),
    ),
    Mood.BORED to Features(
        eyes = listOf(
            Part("M134 188 h44"), Part("M138 198 q18 8 36 0"),          // left
            Part("M224 188 h44"), Part("M228 198 q18 8 36 0"),          // right
        ),
        mouth = listOf(Part("M172 228 q10 -8 20 0 t20 0 t20 0")),       // wavy line
    ),
    Mood.ANNOUNCE to Features(
        eyes = listOf(
            Part(circle(155, 186, 13)), Part(circle(247, 186, 13)),
            Part("M228 164 q20 -12 40 -2"),
        ),
        mouth = listOf(Part("M180 226 h40")),
    ),
    Mood.SULK to Features(
        eyes = listOf(
            Part("M134 182 l40 12"), Part("M266 182 l-40 12"),          // brows slanted inward
            Part(circle(156, 200, 6), true), Part(circle(244, 200, 6), true),
        ),
        mouth = listOf(Part("M172 234 q28 -18 56 0")),
    ),
    Mood.THINK to Features(
        eyes = listOf(
            Part(circle(155, 190, 15)), Part(circle(247, 190, 15)),
            Part(circle(162, 182, 6), true), Part(circle(254, 182, 6), true),
            Part("M134 168 l40 6"),                                      // left brow
            Part("M226 160 q22 -16 44 -6"),                              // right brow
        ),
        mouth = listOf(Part("M200 232 q14 -10 30 -2")),
    ),
    Mood.PUZZLED to Features(
        eyes = listOf(
            Part(circle(155, 190, 18)),                                  // one eye, wide
            Part(circle(155, 192, 6), true),
            Part("M228 194 q20 -8 40 0"),                                // the other, narrowed
            Part("M130 158 q24 -18 50 -6"),                              // brow up high
            Part("M226 176 l42 -6"),                                     // brow nearly flat
        ),
        mouth = listOf(Part("M170 232 l12 -8 l12 8 l12 -8 l12 8 l12 -8")), // zigzag
    ),
)

// The face next to a speech bubble holding the current line.
@Composable
fun BuzzrBar(says: Says?, speaking: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no line to say, the face falls back to SMIRK.
        BuzzrFace(mood = says?.mood ?: Mood.SMIRK, speaking = speaking, modifier = Modifier.width(76.dp))
        val interior = MaterialTheme.colorScheme.onSurface

        // The corners run top-start, top-end, bottom-end, bottom-start, so the sharp 5dp corner is
        // the bottom-start one, next to the face. weight(1f) gives the bubble all the width left
        // after the 76dp face and the 10dp gap.
        Surface(
            shape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 5.dp),
            color = Color.White.copy(alpha = 0.07f),
            contentColor = interior,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
            modifier = Modifier.weight(1f).heightIn(min = 64.dp),
        ) {
            // PopIn receives the line's id, which is null when there is no line.
            PopIn(says?.id) {
                // An ellipsis stands in while says is null.
                Text(says?.line ?: "…", fontSize = 15.sp, lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            }
        }
    }
}

@Composable
fun BuzzrFace(
    mood: Mood,
    speaking: Boolean,
    modifier: Modifier = Modifier,
    /** Read on every frame; `null` draws the mood's stock eyes and an unpressed knob. */
    pose: (() -> Pose)? = null,
) {
    // The body's paths never change; build them once.
    val paths = remember { Body() }

    // The mood's eyes and mouth, parsed once per mood.
    val face = remember(mood) {
        // getValue throws if the mood has no entry in BUZZR_FACES.
        val shapes = BUZZR_FACES.getValue(mood)
        Face(
            eyes = shapes.eyes.map { shape(it) },
            mouth = shapes.mouth.map { shape(it) },
        )
    }

    // Every animated motion shares this one transition and its single angle.
    val t = rememberInfiniteTransition(label = "buzzr")

    // The angle goes from 0 to 2π in 4.2 s at a steady speed, then restarts. Every use multiplies
    // it by a whole number (1, 2, 3, 5 or 6), so each motion ends its loop where it began and the
    // restart does not jump.
    val anim by t.animateFloat(0f, kotlin.math.PI.toFloat() * 2, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "buzzr")

    // Purely decorative, so it carries no semantics.
    Canvas(modifier.aspectRatio(400f / 440f).clearAndSetSemantics {}) {
        // The pose is invoked once per draw, so the knob and the eyes use the same value in each
        // frame.
        val p = pose?.invoke()

        // draw in the 400x440 path space, scaled to the canvas width
        val s = size.width / 400f
        // The canvas is held to 400:440, so a single factor fits both axes. For example, a 400 px
        // wide canvas gives s = 1 and a height of 440 px.
        scale(s, s, pivot = Offset.Zero) {
            // ground shadow, outside the bob
            drawOval(Color.Black.copy(alpha = 0.45f), topLeft = Offset(108f, 404f), size = Size(184f, 24f))

            // idle bob
            translate(top = -6f + sin(anim) * 6f) {
                // collar and scarf
                drawPath(paths.collar, GoldFill)
                // The scarf is drawn after the collar, so it lies over it.
                drawPath(paths.scarf, Color(0xFF7A5CFF))

                // horns
                drawPath(paths.leftHorn, GoldFill); drawPath(paths.rightHorn, GoldFill)

                // head
                drawCircle(Skin, radius = 122f, center = Offset(200f, 190f))

                // shine
                withTransform({ rotate(-28f, pivot = Offset(150f, 112f)) }) {
                    // The pivot (150, 112) is the oval's own centre (104 + 92/2, 90 + 44/2), so
                    // the highlight tilts in place.
                    drawOval(Color.White.copy(alpha = 0.55f), topLeft = Offset(104f, 90f), size = Size(92f, 44f))
                }

                // band under the knob
                drawRoundRect(Color(0xFF2A2440), topLeft = Offset(172f, 58f), size = Size(56f, 16f), cornerRadius = CornerRadius(8f))

                // the knob, pushed down while pressed
                translate(top = if (p != null && p.isPressed) 12f else 0f) {
                    // The knob is drawn after the band, so it covers the band. While pressed it
                    // drops 12 units into the band.
                    drawPath(paths.knob, Knob)
                }

                // the visor and its rim
                drawRoundRect(Visor, topLeft = Offset(98f, 150f), size = Size(204f, 104f), cornerRadius = CornerRadius(50f))

                // The rim repeats the visor's rectangle as a 2-unit stroke over the fill. Keep the
                // two rectangles in step.
                drawRoundRect(
                    Color.White.copy(alpha = 0.35f),
                    topLeft = Offset(98f, 150f),
                    size = Size(204f, 104f),
                    cornerRadius = CornerRadius(50f),
                    style = Stroke(2f),
                )

                // One round 7-unit stroke serves every eye, brow and unfilled mouth outline.
                val ink = Stroke(width = 7f, cap = StrokeCap.Round, join = StrokeJoin.Round)

                // Live eyes draw in place of face.eyes, so their brows must come from Body. In the
                // other branch, brows are part of each mood's stock eyes.
                when {
                    // live eyes: pupils follow the pose's look, a line while blinking
                    p != null && (mood == Mood.SMIRK || mood == Mood.THINK) -> {
                        // The two eye centres are x = 155 and x = 247. They are checked
                        // separately, but both read the same isBlinking.
                        for (ex in listOf(155f, 247f)) if (p.isBlinking) {
                            // A blink is a 32-unit line, as wide as the open eye, drawn 2 units
                            // below its centre.
                            drawLine(Glow, Offset(ex - 16f, 192f), Offset(ex + 16f, 192f), 7f, cap = StrokeCap.Round)
                        } else {
                            drawCircle(Glow, 16f, Offset(ex, 190f), style = ink)
                            // The pupil moves 9 units per unit of look.x and 6 per unit of look.y.
                            // For example, a look of (1, 0) puts the left pupil at x = 164.
                            drawCircle(Glow, 6f, Offset(ex + p.look.x * 9f, 190f + p.look.y * 6f))
                        }
                        // THINK draws its set of brows, while SMIRK draws the single brow.
                        if (mood == Mood.THINK) for (f in paths.thinkBrows) drawPath(f, Glow, style = ink)
                        else drawPath(paths.brow, Glow, style = ink)
                    }
                    // the mood's stock eyes, stroked or filled
                    else -> {
                        // These are drawn when there is no pose, or when there is a pose and the
                        // mood is neither SMIRK nor THINK.
                        for (part in face.eyes) drawPath(part.path, Glow, style = if (part.filled) Fill else ink)
                    }
                }

                // While speaking, the mood's mouth is replaced entirely by the bars.
                if (!speaking) {
                    for (part in face.mouth) drawPath(part.path, Glow, style = if (part.filled) Fill else ink)
                } else {
                    // mouth bars that bob while he speaks
                    for (i in 0 until 5) {
                        // The half height h stays between 4 and 18. Bars 0 and 3 move at 5 times
                        // the base rate, 1 and 4 at 6, and 2 at 7. The i * 1.3 phase keeps bars
                        // that share a rate out of step.
                        val h = 4f + abs(sin(anim * (5 + i % 3) + i * 1.3f)) * 14f
                        // Each bar is centred on y = 220 and is 8 wide on a 12-unit pitch, so the
                        // five bars span x = 172 to 228.
                        drawRoundRect(Glow, topLeft = Offset(172f + i * 12f, 220f - h), size = Size(8f, 2f * h), cornerRadius = CornerRadius(4f))
                    }
                }

                // thought bubbles, pulsing one after another
                if (mood == Mood.THINK) for ((i, bubble) in listOf(
                    Triple(338f, 142f, 8f),
                    Triple(362f, 104f, 12f),
                    Triple(372f, 56f, 17f),
                ).withIndex()) {
                    val (cx, cy, r) = bubble
                    // The alpha swings between 0.25 and 1. For example, when the sine is 0 it is
                    // 0.625. Each later, larger bubble lags by 1.2 rad, so the pulse climbs from
                    // the smallest bubble outward.
                    val bubbleAlpha = (sin(anim * 3f - i * 1.2f) + 1f) * 0.75f / 2f + 0.25f
                    drawCircle(Glow.copy(alpha = bubbleAlpha), radius = r, center = Offset(cx, cy))
                }

                // floating question marks: position, scale, rotation
                if (mood == Mood.PUZZLED) for ((i, q) in listOf(
                    Triple(Offset(48f, 150f), 1f, -14f),
                    Triple(Offset(364f, 150f), 1.35f, 14f),
                    Triple(Offset(346f, 300f), 0.85f, 8f),
                ).withIndex()) {
                    val (at, factor, rot) = q
                    // Each mark rises and falls by up to 8 units around its y. The phases are 2.1
                    // rad apart, so the marks do not move together.
                    val floatY = at.y + sin(anim * 2f + i * 2.1f) * 8f
                    // The question path is drawn around its own origin. Translating first, then
                    // rotating and scaling about Offset.Zero, turns and sizes each mark in place
                    // at its spot.
                    translate(at.x, floatY) {
                        rotate(rot, pivot = Offset.Zero) {
                            scale(factor, factor, pivot = Offset.Zero) {
                                drawPath(paths.question, QuestionInk, style = Stroke(width = 9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                                // The dot is placed in the mark's local units, so it scales and
                                // turns with the stroke above it.
                                drawCircle(QuestionInk, radius = 6f, center = Offset(2f, 32f))
                            }
                        }
                    }
                }
            }
        }
    }
}
