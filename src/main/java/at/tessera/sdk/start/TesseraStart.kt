/*
 * Draws chamfered, hairline-edged buttons that report a chosen TesseraIntent, along with the
 * stroked mark shown on them. TesseraStart decides which intents appear and lays them out in a row
 * or a column. Button works out its fill, ink and edge colours from the intent and the dark flag,
 * then places Mark beside a one-line label. Mark parses path strings once and scales them from a
 * 64-unit grid into its box. The colour values and CHAMFER are shared top-level values that these
 * composables read.
 */
package at.tessera.sdk.start

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import at.tessera.sdk.login.TesseraIntent

/* The frame of the mark, drawn in a 64-wide grid. */
private const val FRAME = "M18 4 H46 L60 18 V46 L46 60 H18 L4 46 V18 Z"

/* The corner cut of the buttons. */
val CHAMFER = 7f.dp

/**
 * Fill serves as the CREATE button's background, the ink of any other button in dark mode, and the
 * CREATE hairline in dark mode.
 */
val Fill = Color(0xFFE8BE62)

val OnFillLight = Color(0xFF122733)
val OnFillDark = Color(0xFF0B0B0B)
val GoldLight = Color(0xFF825B00)

val CardLight = Color(0xFFFDFBF5)
val CardDark = Color(0xFF0C1013)

val BevelLight = Color(0xFF868B91)
val BevelDark = Color(0xFF62676C)

val MutedLight = Color(0xFFECE6D6)
val MutedDark = Color(0xFF171B1F)

val DangerLight = Color(0xFFB7191C)
val DangerDark = Color(0xFFF9423D)

val StartFont = FontFamily(Font(R.font.tessera_start_extrabold, FontWeight.ExtraBold))

/** Start and create buttons side by side, or only [only]; [stack] puts them one under the other. */
@Composable
fun TesseraStart(
    onChoose: (TesseraIntent) -> Unit,
    modifier: Modifier = Modifier,
    stack: Boolean = false,
    only: TesseraIntent? = null,
    enabled: Boolean = true,
    dark: Boolean = isSystemInDarkTheme(),
) {
    // A non-null only gives a single button; otherwise START comes first and CREATE second.
    val intents = only?.let { listOf(it) } ?: listOf(TesseraIntent.START, TesseraIntent.CREATE)
    // When stacked, each button fills the column's width; in a row, each button is sized to its
    // content.
    if (stack)
        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            intents.forEach { i ->
                Button(i, dark, enabled, Modifier.fillMaxWidth()) { onChoose(i) }
            }
        }
    else
        Row(modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            intents.forEach { i ->
                Button(i, dark, enabled, Modifier) { onChoose(i) }
            }
        }
}

/**
 * Every intent other than CREATE is labelled "Start".
 */
private fun wordOf(intent: TesseraIntent) = if (intent == TesseraIntent.CREATE) "Create @handle" else "Start"

@Composable
fun Button(
    intent: TesseraIntent,
    dark: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    word: String = wordOf(intent),
    onClick: () -> Unit,
) {
    // CREATE is drawn as the filled primary button, and every other intent as a card.
    val primary = intent == TesseraIntent.CREATE

    // For example, dark START gives bg CardDark, ink Fill and line BevelDark, while light CREATE
    // gives bg Fill, ink OnFillLight and line GoldLight.
    val bg = if (primary) Fill else if (dark) CardDark else CardLight
    val ink = if (primary) (if (dark) OnFillDark else OnFillLight) else if (dark) Fill else GoldLight
    val line = if (primary) (if (dark) Fill else GoldLight) else if (dark) BevelDark else BevelLight

    // The same CHAMFER drives both the clip and the hairline path below, so the traced edge
    // follows the cut corners.
    val shape = CutCornerShape(CHAMFER)
    // Clipping comes before the background so the fill takes the cut corners. The clickable comes
    // after the draw modifier, so its indication is drawn inside drawContent, under the hairline
    // and veil. Padding comes last, so the padded area is part of the touch target.
    Row(modifier = modifier
        .heightIn(min = 44.dp)
        .clip(shape)
        .background(bg)
        // The hairline, traced over the clipped corners.
        .drawWithContent {
            // The content is drawn first so the hairline and the disabled veil land on top of it.
            drawContent()
            val c = CHAMFER.toPx()
            val w = 1.dp.toPx()
            val i = w / 2                       // half the line should sit inside each edge.
            // The octagon is inset by half the stroke width. At density 2, c is 14px, w is 2px and
            // i is 1px, so the top edge runs from (14,1) to (width-14,1) and then slants to
            // (width-1,14).
            val edge = Path().apply {
                moveTo(c, i)
                lineTo(size.width - c, i)
                lineTo(size.width - i, c)
                lineTo(size.width - i, size.height - c)
                lineTo(size.width - c, size.height - i)
                lineTo(c, size.height - i)
                lineTo(i, size.height - c)
                lineTo(i, c)
                close()
            }
            drawPath(edge, color = line, style = Stroke(width = w))
            // Disabled: veil the button in its own background colour.
            if (!enabled) drawRect(bg.copy(alpha = 0.55f))
        }
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = 19.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {

        // The mark, drawn in the label's ink.
        Mark(ink, Modifier.size(20.dp))
        // maxLines = 1 together with a lineHeight equal to the font size keeps the label a single
        // line tall, inside the 44dp minimum height.
        BasicText(
            text = word,
            style = TextStyle(color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = StartFont,
                letterSpacing = 0.06.em,
                lineHeight = 14.sp),
            maxLines = 1,
        )
    }
}

/** The mark on its own, stroked in [color]. */
@Composable
fun TesseraMark(color: Color, modifier: Modifier = Modifier) = Mark(color, modifier)

// The inner strokes of the mark.
private val STROKES = listOf(
    "M12 10a2 2 0 0 0-2 2c0 1.02-.1 2.51-.26 4",
    "M14 13.12c0 2.38 0 6.38-1 8.88",
    "M17.29 21.02c.12-.6.43-2.3.5-3.02",
    "M2 12a10 10 0 0 1 18-6",
    "M2 16h.01",
    "M21.8 16c.2-2 .131-5.354 0-6",
    "M5 19.5C5.5 18 6 15 6 12a6 6 0 0 1 .34-2",
    "M8.65 22c.21-.66.45-1.32.57-2",
    "M9 6.8a6 6 0 0 1 9 5.2v2",
)

// The paths are parsed once and remembered; only the drawing repeats.
@Composable
fun Mark(color: Color, modifier: Modifier) {
    // remember has no keys, so each path is parsed only once per place Mark occupies in the
    // composition.
    val frame = remember { PathParser().parsePathString(FRAME).toPath() }
    val arcs = remember { STROKES.map { PathParser().parsePathString(it).toPath() } }
    Box(
        modifier.drawBehind {
            // The shorter side sets the scale, and the pivot is the top-left corner. A 20dp box at
            // density 2 gives 40px / 64, which is k = 0.625.
            val k = size.minDimension / 64f     // Everything in the 64-grid, scaled together.
            val pivot = Offset.Zero

            // The frame recedes slightly; the inner strokes use the full colour.
            val outer = drawContext.size
            // The drawing size is captured before transforming and written back after each
            // restore, so the scope ends as it started.
            drawContext.canvas.save()
            // Each transform is undone in a finally block, so the canvas is not left scaled or
            // moved if a draw throws.
            try {
                drawContext.transform.scale(k, k, pivot)
                // The frame's alpha is 0.85 times the given alpha. Its 2.4-unit stroke is scaled
                // by k along with the path.
                drawPath(frame, color = color.copy(alpha = color.alpha * 0.85f),
                    style = Stroke(width = 2.4f, join = StrokeJoin.Round))

                // The inner strokes, offset and enlarged inside the frame.
                drawContext.transform.translate(14f, 14f)
                // The inner strokes are laid out on a 24-unit grid. Moving 14 units and scaling by
                // 1.5 maps that grid to 14..50 in the 64 grid, leaving equal 14-unit margins, and
                // the 1.9 stroke becomes 2.85 grid units wide.
                try {
                    val inner = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.scale(1.5f, 1.5f, pivot)
                        arcs.forEach { p ->
                            drawPath(p, color = color, style = Stroke(width = 1.9f,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round))
                        }
                    } finally {
                        // This restore removes the 1.5 scale, leaving only the translation and the
                        // scale by k.
                        drawContext.canvas.restore()
                        drawContext.size = inner
                    }
                } finally {
                    // The translation sits outside the inner save, so it is reversed explicitly
                    // here.
                    drawContext.transform.translate(-14f, -14f)
                }
            } finally {
                // This restore removes the scale by k applied at the start.
                drawContext.canvas.restore()
                drawContext.size = outer
            }
        }
    )
}
