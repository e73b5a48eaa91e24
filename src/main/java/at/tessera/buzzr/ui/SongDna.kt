/*
 * Draws an animated double helix on a Compose Canvas, driven by a player position or by its own
 * frame clock. SongDna smooths the reported position each frame, tracks pauses as a separate
 * drift, fades the track shape in, then calls helix. GenreHelix feeds helix from a plain frame
 * timer with no track data. helix draws in passes: background glow, a sampled grid of strand
 * offsets and visibility, rungs, strands, beads, then peak glyphs and beat particles. A
 * HelixState, when given, keeps the last position, the jitter table, the beat count and the
 * particle list between frames, and helix changes it while drawing.
 */
package at.tessera.buzzr.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import at.tessera.buzzr.music.Bead
import at.tessera.buzzr.music.Fingerprint
import at.tessera.buzzr.music.Genre
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.music.OnBeat
import at.tessera.buzzr.music.OnPeak
import at.tessera.buzzr.music.SongShape
import at.tessera.buzzr.music.Strand
import at.tessera.buzzr.music.StrandStyle
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Also the fallback passed to song.at and the baseline that heat blends away from as drive rises,
 * so drive 0 always yields exactly this level.
 */
private const val IDLE = 0.3f // уровень энергии, когда данных трека нет
/**
 * Index 0 is padding so the ECHO loop can index directly by k; copy k=3 is drawn first, faintest
 * and farthest up.
 */
private val ECHO_ALPHA = floatArrayOf(0f, 0.45f, 0.28f, 0.14f) // хвост: n = 1..3 (ECHO)

/**
 * Геном трека вживую: спираль, бусины, вспышки пиков и искры на ударах.
 * Жанр задаёт лишь параметры.
 */
@Composable
fun SongDna(
    fingerprint: Fingerprint?,
    position: () -> Int,
    modifier: Modifier = Modifier,
    genre: Genre = Genres.plain,
) {
    // Rebuilt only when fingerprint or genre change; a fingerprint with 1 frame or fewer gives
    // null, the same as no fingerprint, and the helix falls back to idle.
    val song = remember(fingerprint, genre) {
        fingerprint?.takeIf { it.frames > 1 }?.let { SongShape(it, genre) }
    }

    // Позиция плеера сглаживается покадровым dt; скачок больше JUMP_MILLIS берём сразу.
    // Если позиция стоит дольше STALL_MILLIS — это пауза, и едет только дрейф.
    val posMs = remember { mutableFloatStateOf(position().toFloat()) }
    // Grows only during a stall, at 0.35× frame time. helix adds it to the screen position but
    // subtracts it from sample times, so the picture keeps sliding while the song data under each
    // point stays put.
    val driftMs = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so it runs for the whole composition; position is a lambda read every frame,
    // so new values arrive without restarting the loop.
    LaunchedEffect(Unit) {
        var lastFrame = 0L
        // lastPos starts at -1 so the first real position counts as a change and the stall timer
        // starts from zero.
        var lastPos = -1; var sameMs = 0f
        while (true) {
            withFrameNanos { nanos ->
                val dt = if (lastFrame == 0L) 0f
                         else ((nanos - lastFrame) / 1_000_000f).coerceAtMost(100f)
                // dt is 0 on the first frame and capped at 100 ms, so a long frame gap cannot make
                // the ramp lurch.
                lastFrame = nanos
                val pos = position()
                // sameMs counts how long the reported position has stayed the same; any change
                // resets it.
                if (pos != lastPos) { lastPos = pos; sameMs = 0f } else sameMs += dt
                if (sameMs < STALL_MILLIS) {
                    val ramp = posMs.floatValue + dt
                    val delta = pos - ramp
                    // Example: posMs 1000, dt 16, pos 1030 gives ramp 1016, delta 14, new value
                    // 1017.12. With pos 1200 the delta is 184, above 150, so it snaps to 1200.
                    posMs.floatValue =
                        if (abs(delta) > JUMP_MILLIS) pos.toFloat() else ramp + delta * 0.08f
                } else driftMs.floatValue += dt * 0.35f
            }
        }
    }

    // Форма трека проявляется за 700 мс после загрузки; без трека — сразу в ноль.
    val grow = remember { Animatable(0f) }
    // Keyed on song: null snaps to 0, a song animates toward 1. Going straight from one song to
    // another leaves grow already at 1, so the new shape appears at full drive at once.
    LaunchedEffect(song) {
        if (song == null) grow.snapTo(0f) else grow.animateTo(1f, tween(700))
    }

    // Colour lookup is rebuilt only when the genre changes.
    val tones = remember(genre) { Tones(genre) }
    // Fresh state for each genre or song, so the beat count, jitter and particles never carry over
    // between tracks.
    val helixState = remember(genre, song) { HelixState() }
    // Two paths kept across frames; helix rewinds and refills them per strand instead of
    // allocating.
    val paths = remember { List(2) { Path() } }

    Canvas(modifier.graphicsLayer {
        // Offscreen нужен, чтобы маска края (DstIn) резала только этот холст.
        compositingStrategy = CompositingStrategy.Offscreen
    }) {
        // units 360 and head 0.5 put "now" in the centre; matter false means no self-breathing
        // without a track. The mask rect must come after helix so DstIn trims what is already
        // drawn.
        helix(genre, tones, song, posMs.floatValue, driftMs.floatValue, grow.value,
              helixState, paths, 360f, 0.5f, false)
        // Мягкий срез у левого и правого края.
        drawRect(brush = Brush.horizontalGradient(
            0f to Color.Transparent, 0.16f to Color.Black,
            0.84f to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
    }
}

/** Жанровая спираль без трека: крутится, пока идёт воспроизведение. */
@Composable
fun GenreHelix(
    genre: Genre,
    playing: Boolean,
    modifier: Modifier = Modifier,
    units: Float = 150f,    // ширина холста в единицах масштаба
    headAt: Float = 0.85f,  // доля ширины, где стоит «сейчас»
    startAt: Float = 4000f, // стартовая позиция в мс
) {
    // Reset to startAt whenever the genre changes.
    val posMs = remember(genre) { mutableFloatStateOf(startAt) }
    // The effect exists only while playing; when playing turns false it leaves composition and is
    // cancelled, so posMs holds its value. On resume last starts at 0 again, so the paused time is
    // not added.
    if (playing) LaunchedEffect(genre) {
        var last = 0L
        while (true) withFrameNanos { nanos ->
            if (last != 0L) posMs.floatValue += ((nanos - last) / 1_000_000f).coerceAtMost(100f)
            last = nanos
        }
    }
    val tones = remember(genre) { Tones(genre) }
    val paths = remember { List(2) { Path() } }
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // No song and no state: drive is fixed at 1, strands breathe on their own, and there is no
        // JAG jitter and no particles.
        helix(genre, tones, null, posMs.floatValue, 0f, 1f, null, paths, units, headAt, true)
    }
}

// --- математика спирали ---

private fun smoothstep(x: Float, lo: Float, hi: Float): Float {
    // Example: x 0.175 between 0.05 and 0.3 gives t 0.5 and a result of 0.5; values outside the
    // range clamp to 0 or 1.
    val t = ((x - lo) / (hi - lo)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/** Время → экранный x: «сейчас» стоит в x0, остальное едет 1:1 со временем. */
private fun helixX(x0: Float, heroX: Float, pxMs: Float, t: Float): Float =
    x0 + (t - heroX) * pxMs

/** Энергия трека в момент t, подмешанная к IDLE по мере проявления. */
private fun heatAt(song: SongShape?, driftMs: Float, drive: Float, t: Float): Float {
    // Song data is sampled at t minus drift. Example: raw 0.8 with drive 0.5 gives 0.3 + 0.5·0.5 =
    // 0.55.
    val raw = song?.at(song.energy, t - driftMs, IDLE) ?: IDLE
    return IDLE + (raw - IDLE) * drive
}

/** Уровень нити i; без трека в «живом» режиме спираль медленно дышит сама. */
private fun heatFor(plain: Boolean, song: SongShape?, matter: Boolean, driftMs: Float,
                    drive: Float, i: Int, t: Float): Float = when {
    // Plain genres share one level across all strands; only when there is no song and matter is on
    // does it breathe, with no phase per strand.
    plain -> if (song != null || !matter) heatAt(song, driftMs, drive, t)
             else 0.45f + 0.25f * sin(t / 1300f)
    song != null -> {
        val raw = song.at(song.strands[i], t - driftMs, IDLE)
        IDLE + (raw - IDLE) * drive
    }
    // Each strand is offset by 1.7 rad so they breathe out of step; the level stays within
    // 0.2..0.7.
    matter -> 0.45f + 0.25f * sin(t / 1300f + i * 1.7f)
    else -> IDLE
}

/** Насколько нить i видна в момент t: тихие места трека гаснут. */
private fun seenAt(plain: Boolean, song: SongShape?, driftMs: Float, drive: Float, i: Int, t: Float): Float =
    if (!plain && song != null)
        (smoothstep(song.at(song.strands[i], t - driftMs, IDLE), 0.05f, 0.3f) - 1f) * drive + 1f
    else 1f

/** Вертикальное отклонение нити i от середины в момент t. */
private fun angleAt(amp: Float, plain: Boolean, speed: Float, n: Int, strands: List<Strand>,
                    state: HelixState?, u: Float, song: SongShape?, matter: Boolean,
                    driftMs: Float, drive: Float, i: Int, t: Float): Float {
    // Heat scales the amplitude from 0.3 (silent) to 1.0 (full).
    val h = heatFor(plain, song, matter, driftMs, drive, i, t)
    // In non-plain genres visibility multiplies by 0.12..1, so faded strands flatten but never
    // collapse to zero. The phase i·TAU/n spreads strands evenly: with n=2 they sit half a turn
    // apart.
    val y = amp * (0.7f * h + 0.3f) *
        (if (plain) 1f else seenAt(plain, song, driftMs, drive, i, t) * 0.88f + 0.12f) *
        sin(t * speed + i * TAU / n)
    // JAG: дрожь из общей таблицы шума
    return if (strands[i].style == StrandStyle.JAG && state != null)
        // The table index changes every 25 ms of time, and i·13 gives each strand a different
        // slot; the table needs at least 97 entries. Entries lie in -0.5..0.5, so the shake
        // reaches ±10 units scaled by heat.
        y + state.jitter[abs((t / 25f).roundToInt() + i * 13) % 97] * 20f * u * h else y
}

/** Цвет нити: в plain — из палитры, иначе по тону нити. */
private fun strandColor(plain: Boolean, tones: Tones, strands: List<Strand>, i: Int,
                        alpha: Float = 1f): Color = if (plain) tones.colors[if (i == 0) 3 else 1].copy(alpha = alpha.coerceIn(0f, 1f))
else tones.at(strands[i].tone, alpha)

/** Скачок позиции больше этого — переход без сглаживания. */
private const val JUMP_MILLIS = 150f
/** Позиция стоит дольше этого → пауза. */
private const val STALL_MILLIS = 200f
/**
 * One full turn in radians, used for strand phases, spark angles and burst star points.
 */
private const val TAU = 6.2831855f

/** Отрезок нити; dx/dy — вертикальные сдвиги концов. */
private fun DrawScope.seg(a: Offset, b: Offset, color: Color, w: Float,
                          dx: Float = 0f, dy: Float = dx, blend: BlendMode = BlendMode.SrcOver) {
    // dx and dy both move endpoints vertically only; dy defaults to dx so a single value shifts
    // the whole segment.
    drawLine(color, a + Offset(0f, dx), b + Offset(0f, dy), w, cap = StrokeCap.Round,
             blendMode = blend)
}

/** Случайное число между a и b. */
private fun between(a: Float, b: Float): Float = a + Random.nextFloat() * (b - a)

/** Рисует лайв-геном: спираль, бусины, пики и искры. Вызывать внутри DrawScope. */
private fun DrawScope.helix(
    genre: Genre,
    tones: Tones,
    song: SongShape?,
    posMs: Float,
    driftMs: Float, // сдвиг, накопленный в паузе
    drive: Float,   // 0..1 — насколько проявилась форма трека
    state: HelixState?,
    paths: List<Path>,
    units: Float,
    head: Float,
    matter: Boolean, // без трека спираль сама «дышит»
) {
    // The strand count n fixes the row width of the flat yN and actN arrays.
    val strands = genre.strands
    val n = strands.size
    val plain = genre.isPlain
    // Example: width 1080 and units 360 give pp 3 px, pxMs 0.348 px/ms, so the canvas spans about
    // 3103 ms of time.
    val pp = size.width / units               // единица масштаба
    val mid = size.height / 2f
    val heroX = size.width * head             // x точки «сейчас»
    val pxMs = 0.116f * pp                    // пикселей на мс
    // Screen x uses pos, which includes drift. The rotation speed computed next blends linearly
    // from the genre's resting rate to its rate for the song's beatMillis as drive goes from 0 to
    // 1.
    val pos = posMs + driftMs
    // Скорость вращения: от покоя жанра к темпу трека по мере проявления
    val speed = genre.turnPerMilli(null) +
        (genre.turnPerMilli(song?.beatMillis) - genre.turnPerMilli(null)) * drive

    // The spacing of grid cells in ms; rungs and beads sit one per cell.
    val step = genre.stepMillis
    // dt is in seconds of position time, not wall time: a backward seek gives 0, a forward seek at
    // most 0.1, and an unset (NaN) last gives 0. So particles and jitter freeze whenever the
    // position stops moving.
    val dt = if (state != null && !state.last.isNaN())
        ((pos - state.last) / 1000f).coerceIn(0f, 0.1f) else 0f
    if (state != null) {
        // Must be stored before the next frame reads it.
        state.last = pos
        // таблица дрожи JAG обновляется раз в 0.06 с
        state.jitterAge += dt
        // The whole table is redrawn once 0.06 s of position time has built up.
        if (state.jitterAge > 0.06f) { state.jitterAge = 0f
            for (k in state.jitter.indices) state.jitter[k] = Random.nextFloat() - 0.5f }
    }

    // --- бит: затухающая вспышка после удара ---
    val sinceB = if (plain || song == null) null else song.sinceBeat(posMs)
    // exp(-ms/160): 1 on the beat, about 0.37 after 160 ms, about 0.05 after 480 ms; 0 for plain
    // genres or with no song.
    val flash = (if (sinceB == null) 0f else exp(-sinceB / 160f)) * drive

    // низы подсвечивают фон
    val bass = song?.at(song.low, posMs, 0f) ?: 0f

    // Bass is squared, so weak lows barely add. Example: bass 1, drive 1, flash 1 gives 0.3 + 0.1
    // + 0.12 = 0.52.
    val baseGlow = (bass * 0.3f * bass * drive + 0.1f + 0.12f * flash).coerceAtMost(1f)
    // A glow of radius mid (half the height), centred on the canvas.
    drawCircle(
        Brush.radialGradient(
            listOf(tones.colors[0].copy(alpha = baseGlow), Color.Transparent),
            center, mid,
        ),
        mid,
    )

    // --- 1) ячейки видимого окна: y и видимость каждой нити ---
    val x0 = heroX / pxMs
    // x0 is the ms span from the left edge to "now". The window start is floored to a multiple of
    // step, then moved one more step back, so cells stay on a fixed time grid and scroll smoothly.
    // Example: pos 10000, x0 1500, step 100 gives floor(85)·100 − 100 = 8400.
    val i0 = floor((pos - x0) / step) * step - step
    // Cells enough for the full width plus 4 spare. Example: 3103 ms / 100 gives 31 + 4 = 35.
    val nCells = (size.width / pxMs / step).toInt() + 4
    // Leaves an 8-unit margin top and bottom.
    val yAmp = mid - 8f * pp
    // Both are indexed c·n + i and are filled once, then reused by rungs, strands, beads and
    // nothing else.
    val yN = FloatArray(nCells * n); val actN = FloatArray(nCells * n)
    for (c in 0 until nCells) {
        val t = i0 + c * step
        for (i in 0 until n) {
            val ci = c * n + i
            yN[ci] = angleAt(yAmp, plain, speed, n, strands, state, pp, song, matter, driftMs, drive, i, t); actN[ci] = seenAt(plain, song, driftMs, drive, i, t)
        }
    }
    // Dash 3 units, gap 4 units, scaled with the canvas.
    val dashP = if (genre.dashedRungs) PathEffect.dashPathEffect(floatArrayOf(3f * pp, 4f * pp)) else null

    // --- 2) перекладины между нитями ---
    for (c in 0 until nCells) {
        val t = i0 + c * step
        // past marks cells at or left of "now".
        val past = t <= pos
        val spin = abs(cos(t * speed))
        // только что пройденная перекладина вспыхивает белым
        val eb = if (past) (1f - (pos - t) / 230f).coerceIn(0f, 1f) else 0f
        // wave is the rung's tone: the song's lead line, a slow sine when breathing, otherwise
        // mid-palette.
        val wave = when {
            song != null -> song.at(song.lead, t - driftMs, 0.5f)
            matter -> 0.5f + 0.4f * sin(t / 2100f)
            else -> 0.5f
        }
        // Bounds start at 0, so a rung always spans the midline even if every visible strand sits
        // on one side; only strands with visibility above 0.08 count.
        var loAct = 0f; var hiAct = 0f; var aMax = 0f
        for (i in 0 until n) {
            val ci = c * n + i; val ai = actN[ci]
            if (ai > 0.08f) {
                loAct = min(loAct, yN[ci])
                hiAct = max(hiAct, yN[ci])
                aMax = max(aMax, ai)
            }
        }
        // No visible strand in this cell means no rung.
        if (aMax == 0f) continue
        // A rung that has just passed blends toward white with alpha 0.45 + 0.4·spin + 0.4·eb,
        // capped at 1. Older passed rungs get 0.45..0.85 and future ones 0.13, all times the
        // strongest visibility.
        val col = if (eb > 0f) lerp(tones.at(wave), Color.White, eb)
            .copy(alpha = (0.45f + 0.4f * spin + 0.4f * eb).coerceAtMost(1f) * aMax)
            else tones.at(wave, (if (past) 0.45f + 0.4f * spin else 0.13f) * aMax)
        // The rung is a vertical line at the cell's time, from the highest to the lowest visible
        // strand offset.
        val x = helixX(heroX, pos, pxMs, t)
        val y0 = mid + hiAct
        val y1 = mid + loAct
        drawLine(
            col,
            Offset(x, y0),
            Offset(x, y1),
            (2.4f + eb * 2.5f) * pp * genre.rungWidth,
            cap = StrokeCap.Round,
            pathEffect = dashP,
        )
    }

    // --- 3) нити ---
    val baseW = 3f * pp
    // genre.width 3 makes the tube exactly 3 units wide.
    val tubeW = baseW * (genre.width / 3f)
    // два переиспользуемых Path: будущее и прошлое
    val path = paths[0]; val path1 = paths[1]

    // Each strand builds its future path and past path in one pass over the cells.
    for (i in 0 until n) {
        val style = strands[i].style
        // rewind clears the contents but keeps the storage for reuse.
        path.rewind(); path1.rewind()

        var started = false
        // Stays -1 if no cell is in the past, and then no past segments are drawn.
        var lastPast = -1
        for (c in 0 until nCells) { // обе линии из одного y-массива
            val t = i0 + c * step
            val y = mid + yN[c * n + i]
            // The past path runs one step beyond "now", so it meets the start of the future line.
            // The future path breaks wherever visibility drops below 0.08, and started=false makes
            // the next visible cell open a new subpath.
            if (t <= pos + step) {
                if (!path1.isEmpty) path1.lineTo(helixX(heroX, pos, pxMs, t), y)
                else path1.moveTo(helixX(heroX, pos, pxMs, t), y)
                lastPast = c
            } else if (actN[c * n + i] >= 0.08f) {
                val x = helixX(heroX, pos, pxMs, t)
                if (started) path.lineTo(x, y) else { path.moveTo(x, y); started = true }
            } else started = false
        }
        drawPath(path, Color.White.copy(alpha = 0.16f), style = Stroke(1.5f * pp, cap = StrokeCap.Round)) // будущее — бледным контуром
        // A plain genre strokes the whole past path once; the others draw segment by segment
        // because alpha changes from cell to cell.
        if (plain) drawPath(path1, strandColor(plain, tones, strands, i), style = Stroke(baseW, cap = StrokeCap.Round))
        else if (lastPast >= 1) for (c in 1..lastPast) { // прошлое — сегментами (ленте нужен квад)
            val ia = (c - 1) * n + i; val ib = c * n + i
            // A segment takes the weaker visibility of its two ends and is skipped below 0.03.
            val alpha = min(actN[ia], actN[ib]); if (alpha < 0.03f) continue
            val ta = i0 + (c - 1) * step
            val tb = i0 + c * step
            val a = Offset(helixX(heroX, pos, pxMs, ta), mid + yN[ia])
            val b = Offset(helixX(heroX, pos, pxMs, tb), mid + yN[ib])

            // The quad runs from the strand down to 55% of its offset toward the midline. path1
            // can serve as scratch here because this branch never strokes the whole past path.
            // RIBBON then falls through to the core stroke.
            if (style == StrandStyle.RIBBON) { path1.rewind(); path1.moveTo(a.x, a.y); path1.lineTo(b.x, b.y)
                path1.lineTo(b.x, mid + (b.y - mid) * 0.55f); path1.lineTo(a.x, mid + (a.y - mid) * 0.55f); path1.close() // широкая, полупрозрачная, плоская
                drawPath(path1, strandColor(plain, tones, strands, i, genre.ribbonAlpha * alpha)) }

            // NEON, SMOKE and ECHO add underlayers, then fall through to the core stroke, gloss
            // and JAG highlight; FAT and ROPE continue, skipping all three.
            when (style) {
                StrandStyle.NEON -> seg(a, b, strandColor(plain, tones, strands, i, 0.2f * alpha), tubeW * 4.5f, blend = BlendMode.Plus)
                StrandStyle.SMOKE -> { seg(a, b, strandColor(plain, tones, strands, i, 0.08f * alpha), tubeW * 7f)
                                       seg(a, b, strandColor(plain, tones, strands, i, 0.16f * alpha), tubeW * 3.5f) }
                StrandStyle.ECHO -> {
                    // Copies shift up by 18, 12 and 6 units with alpha 0.14, 0.28 and 0.45, times
                    // visibility.
                    for (k in 3 downTo 1) seg(a, b, strandColor(plain, tones, strands, i, ECHO_ALPHA[k] * alpha), tubeW * 0.8f, -k * 6 * pp)
                }
                StrandStyle.FAT -> {
                    // Width grows up to 1.5× on a fresh beat flash.
                    val w = 1f + flash * 0.5f
                    seg(a, b, strandColor(plain, tones, strands, i, 0.25f * alpha), tubeW * 4f * w)
                    seg(a, b, strandColor(plain, tones, strands, i, alpha), tubeW * 2f * w)
                    continue
                }
                StrandStyle.ROPE -> {
                    // две нити, закрученные друг вокруг друга
                    val off1 = sin(ta / 45f) * 2.6f * pp; val off2 = sin(tb / 45f) * 2.6f * pp
                    seg(a, b, strandColor(plain, tones, strands, i, alpha), tubeW * 0.8f, off1, off2)
                    // The second thread's tone is raised by 0.3, capped at 1.
                    seg(a, b, tones.at(min(1f, strands[i].tone + 0.3f), alpha * 0.85f), tubeW * 0.8f, -off1, -off2)
                    continue
                }
                else -> {}
            }
            seg(a, b, strandColor(plain, tones, strands, i, alpha), tubeW)
            if (genre.gloss) seg(a, b, Color.White.copy(alpha = alpha * 0.4f), pp * 1.1f, dx = -tubeW * 0.22f)
            if (style == StrandStyle.JAG) seg(a, b, Color.White.copy(alpha = alpha * 0.75f), pp * 0.9f)
        }
    }

    // --- 4) бусины: впереди — бледные точки, позади — по стилю жанра ---
    for (c in 0 until nCells) {
        // Beads go on the same cells and offsets as the strands.
        val t = i0 + c * step; val past = t <= pos
        for (i in 0 until n) {
            val ci = c * n + i; val alpha = actN[ci]
            if (alpha < 0.08f) continue
            val p = Offset(helixX(heroX, pos, pxMs, t), mid + yN[ci])
            // Future beads are pale dots of radius 2 units, whatever the genre.
            if (!past) { drawCircle(Color.White.copy(alpha = 0.25f * alpha), 2f * pp, p)
                         continue }

            // Size is 3.2 ± 1.4 units; cos uses the same phase as the strand's sine, so beads are
            // largest where strands cross the midline. Non-plain sizes scale by 0.5..1 with
            // visibility.
            val bs = (3.2f + (cos(t * speed + i * TAU / n) * 1.4f)) * pp * genre.beadSize * (if (plain) 1f else alpha * 0.5f + 0.5f)
            when (genre.bead) {
                Bead.SQUARE -> drawRect(strandColor(plain, tones, strands, i, alpha),
                    topLeft = p - Offset(bs, bs), size = Size(bs * 2, bs * 2))
                // The two halves split from 1.2 to 3.7 units apart as the beat flash rises; Screen
                // blend lightens their overlap.
                Bead.DOUBLE -> { val s = (1.2f + flash * 2.5f) * pp
                    drawCircle(tones.colors[0].copy(alpha = alpha), bs, p + Offset(s, s * 0.5f), blendMode = BlendMode.Screen)
                    drawCircle(tones.colors[2].copy(alpha = alpha), bs, p - Offset(s, s * 0.5f), blendMode = BlendMode.Screen) }
                else -> { drawCircle(strandColor(plain, tones, strands, i, alpha), bs, p)
                    if (genre.bead == Bead.GLOSS) drawCircle(Color.White.copy(alpha = alpha * 0.65f), bs * 0.3f, p - Offset(bs * 0.3f, bs * 0.3f)) }
            }
        }
    }

    // --- 5) пики трека — звёздочки на спирали, удары — искры ---
    if (song != null) {
        // Only peaks between the left edge (posMs − x0) and "now" are drawn, so upcoming peaks
        // stay hidden.
        val peakF = song.frameAt(posMs)
        val poppedF = song.frameAt(posMs - x0) // левый край окна
        val glyphTone = when (genre.peak) {
            OnPeak.EMBER, OnPeak.BOKEH -> tones.at(0.9f)
            OnPeak.DOT -> tones.at(1f)
            else -> Color.White
        }
        // OnPeak.NONE skips glyphs but still lets beat particles run below.
        for (peak in (if (genre.peak == OnPeak.NONE) emptyList() else song.print.peaks)) {
            if (peak.frame > peakF || peak.frame < poppedF) continue
            // Adding drift puts the glyph on the same screen time as the strands, which are drawn
            // at pos = posMs + drift.
            val flashT = song.timeOf(peak.frame) + driftMs
            // 1 on the peak, 0 after 350 ms. Example: 175 ms later gives 0.5.
            val fade = (1f - (posMs - song.timeOf(peak.frame)) / 350f).coerceIn(0f, 1f)
            // Maps the band into -1..1. Example with 4 bands: band 0 gives 0.75, band 3 gives
            // -0.75.
            val row = 1f - (peak.band + 0.5f) * 2f / song.print.bands // низкие полосы ниже
            val cx = helixX(heroX, pos, pxMs, flashT)
            // Follows the helix shape (heat-scaled amplitude, sine of time·speed) without strand
            // phase or visibility.
            val cy = mid + yAmp * (0.3f + 0.7f * heatAt(song, driftMs, drive, flashT)) * sin(flashT * speed) * row
            val pPos = Offset(cx, cy)
            // The halo radius shrinks from 20 to 8 units as fade drops.
            if (genre.peak == OnPeak.BOKEH && fade > 0f) { val br = (8f + fade * 12f) * pp
                drawCircle(Brush.radialGradient(
                    listOf(tones.at(0.9f, fade * 0.4f * drive), Color.Transparent), pPos, br), br, pPos) }
            // Once fade reaches 0 the star remains a 1.5-unit dot with no rays until it leaves the
            // window.
            star(pPos, fade, pp, drive, glyphTone)
            // The note rises from 10 to 36 units above the peak as it fades.
            if (genre.peak == OnPeak.NOTE && fade > 0f) note(pPos - Offset(0f, (1f - fade) * 26f * pp + 10f * pp), 9f * pp, tones.at(0.75f, fade * drive))
        }
        // Искры на ударах: не больше двух залпов за кадр, всего не больше 400 частиц
        if (state != null && genre.beat != OnBeat.NONE) {
            // A negative stored count, or a new count below it after a backward seek, resets the
            // baseline, so no burst fires.
            val beat = song.beatsUntil(posMs)
            if (state.beats < 0 || beat < state.beats) state.beats = beat // перемотка назад
            // Jumping ahead 10 beats still fires only 2 bursts.
            val fired = min(2, beat - state.beats); state.beats = beat
            repeat(fired) {
                // Particles per burst: bubble 6, ember 10, spark 24, glint 14, others 1.
                repeat(when (genre.beat) { OnBeat.BUBBLE -> 6; OnBeat.EMBER -> 10; OnBeat.SPARK -> 24
                    OnBeat.GLINT -> 14; else -> 1 }) {
                    // The lambda gives the y of strands more than 0.4 visible at "now", and null
                    // for the rest.
                    state.sparks.add(thrown(genre.beat, heroX, mid, pp, n) { i ->
                        if (seenAt(plain, song, driftMs, drive, i, pos) > 0.4f)
                            mid + angleAt(yAmp, plain, speed, n, strands, state, pp, song, matter, driftMs, drive, i, pos) else null // из погасших нитей искры не берём
                    })
                }
            }
            // Drops the oldest particles from the front until 400 remain.
            if (state.sparks.size > 400) state.sparks.subList(0, state.sparks.size - 400).clear()
            // Moves by position time, so particles freeze when playback stops; drive dims them
            // while the shape fades in.
            fly(state.sparks, tones, dt, pp, drive)
        }
    }
}

/** Новая частица удара; стартует с y случайной видимой нити у «сейчас». */
private fun DrawScope.thrown(kind: OnBeat, head: Float, mid: Float, u: Float, strands: Int,
                             strandAt: (Int) -> Float?): Mote {
    // Any strand whose lambda returns non-null may be chosen; with none, the particle starts on
    // the midline.
    val y = (0 until strands).mapNotNull(strandAt).randomOrNull() ?: mid
    // Starts within ±6 units of the head.
    val x = head + between(-6f, 6f) * u
    return when (kind) {
        // Negative vy sends bubbles upward, drifting mostly left.
        OnBeat.BUBBLE -> Mote(kind, x, y, vx = between(-40f, 10f) * u, vy = -between(40f, 110f) * u,
            r = between(4f, 12f) * u, tone = Random.nextFloat(), turn = between(0f, 6f))
        OnBeat.EMBER -> Mote(kind, x, y, vx = between(-60f, 20f) * u, vy = -between(60f, 160f) * u,
            life = between(0.7f, 1.3f))
        OnBeat.SPARK -> {
            // A random direction with an extra upward push of 60 units/s.
            val angle = between(0f, TAU)
            val speed = between(80f, 260f) * u
            Mote(kind, x, y, vx = cos(angle) * speed, vy = sin(angle) * speed - 60f * u,
                life = between(0.5f, 1f))
        }
        // Glints ignore the head and appear anywhere in the top 85% of the canvas.
        OnBeat.GLINT -> Mote(kind, between(0f, size.width), between(0f, size.height * 0.85f),
            r = between(2f, 5f) * u, tone = Random.nextFloat())
        // A ring starts at the head on the midline with radius 10 units.
        OnBeat.RING -> Mote(kind, x, mid, r = 10f * u)
        else -> Mote(kind, between(0.15f, 0.85f) * size.width, between(0.2f, 0.8f) * size.height,
            r = between(26f, 50f) * u, turn = between(0f, 6f))
    }
}

/** Двигает и рисует частицы; отжившие и улетевшие вверх удаляются. */
private fun DrawScope.fly(sparks: MutableList<Mote>, tones: Tones, passed: Float, u: Float, alpha: Float) {
    // An explicit iterator allows removal during the loop.
    val iterator = sparks.iterator()
    while (iterator.hasNext()) {
        val m = iterator.next()
        when (m.kind) {
            OnBeat.BUBBLE -> {
                m.life -= 0.4f * passed
                // The sideways sway follows life, so it keeps pace with how fast the bubble ages.
                m.x += m.vx * passed + sin(m.life * 12f + m.turn) * 10f * u * passed
                m.y += m.vy * passed
                drawCircle(tones.at(m.tone, m.life * 0.25f * alpha), m.r, Offset(m.x, m.y))
                drawCircle(tones.at(m.tone, m.life * 0.85f * alpha), m.r, Offset(m.x, m.y),
                    style = Stroke(u * 1.3f))
                drawCircle(Color.White.copy(alpha = (m.life * 0.7f * alpha).coerceIn(0f, 1f)), m.r * 0.25f,
                    Offset(m.x - m.r * 0.35f, m.y - m.r * 0.35f))
            }
            OnBeat.EMBER -> {
                m.life -= passed
                m.x += m.vx * passed
                m.y += m.vy * passed
                // Gravity of 30 units/s² bends embers back down.
                m.vy += 30f * u * passed
                // Hue slides from 1.0 toward 0.7 as life runs out; radius shrinks toward 1 unit.
                // Life 0.7..1.3 lasts as many seconds.
                drawCircle(tones.at(m.life * 0.3f + 0.7f, m.life * alpha),
                    (m.life.coerceAtLeast(0f) * 1.8f + 1f) * u, Offset(m.x, m.y), blendMode = BlendMode.Plus)
            }
            OnBeat.SPARK -> {
                // Drains at 1.3/s, so life 0.5..1 lasts about 0.38..0.77 s.
                m.life -= 1.3f * passed
                m.vy += 320f * u * passed
                m.x += m.vx * passed
                m.y += m.vy * passed
                // The tail is the distance covered in the last 30 ms.
                drawLine(tones.at(m.life * 0.34f + 0.66f, m.life * alpha), Offset(m.x, m.y),
                    Offset(m.x - m.vx * 0.03f, m.y - m.vy * 0.03f), u * 1.5f,
                    cap = StrokeCap.Round, blendMode = BlendMode.Plus)
            }
            OnBeat.GLINT -> {
                // Drains fast at 2.2/s; the wide second circle is the halo.
                m.life -= 2.2f * passed
                drawCircle(tones.at(m.tone, m.life * alpha), m.r, Offset(m.x, m.y), blendMode = BlendMode.Plus)
                drawCircle(tones.at(m.tone, m.life * 0.25f * alpha), m.r * 2.6f, Offset(m.x, m.y),
                    blendMode = BlendMode.Plus)
            }
            OnBeat.RING -> {
                m.life -= 1.1f * passed
                // Grows by 200 units/s while the stroke thins with life.
                m.r += 200f * u * passed
                if (m.life > 0f) drawCircle(tones.at(0.66f, m.life * 0.6f * alpha), m.r, Offset(m.x, m.y),
                    style = Stroke(3f * u * m.life))
            }
            OnBeat.BURST -> {
                m.life -= 2.4f * passed
                if (m.life > 0f) {
                    // звезда из 24 вершин, через одну — короче
                    val star = Path()
                    for (k in 0 until 24) {
                        val a = m.turn + k / 24f * TAU
                        // Every second point sits at 55% radius; the star grows from 1.0 to 1.2×
                        // as life goes from 1 to 0.
                        val rr = m.r * (if (k % 2 == 1) 0.55f else 1f) * (1.2f - m.life * 0.2f)
                        val p = Offset(m.x + cos(a) * rr, m.y + sin(a) * rr)
                        if (k == 0) star.moveTo(p.x, p.y) else star.lineTo(p.x, p.y)
                    }
                    star.close()
                    drawPath(star, tones.colors[2].copy(alpha = (m.life * 0.55f * alpha).coerceIn(0f, 1f)))
                }
            }
            // NONE particles are dropped at once.
            OnBeat.NONE -> m.life = 0f
        }
        // Removed when life runs out or when more than 40 units above the top edge.
        if (m.life <= 0f || m.y < -40f * u) iterator.remove()
    }
}

/** Точка пика; при flare > 0 — с крестиком лучей. */
private fun DrawScope.star(at: Offset, flare: Float, u: Float, alpha: Float, tint: Color = Color.White) {
    // Dot radius 1.5 to 5.5 units as flare goes from 0 to 1.
    drawCircle(tint.copy(alpha = alpha), (4f * flare + 1.5f) * u, at)
    if (flare > 0f) {
        // Each ray reaches 15·flare units out from the centre.
        val len = 15f * flare * u
        val col = tint.copy(alpha = flare * alpha)
        val w = u * 1.2f
        drawLine(col, at - Offset(len, 0f), at + Offset(len, 0f), w)
        drawLine(col, at - Offset(0f, len), at + Offset(0f, len), w)
    }
}

/** Нотка: головка, штиль и флажок; foot — низ нотки. */
private fun DrawScope.note(foot: Offset, w: Float, ink: Color) {
    // up is negative, so multiplying by it moves points upward on screen.
    val up = -w
    // The head is 0.6w by 0.42w, sitting left of the stem and reaching slightly below foot.
    drawOval(ink, topLeft = foot + Offset(0.5f * up, 0.35f * up), size = Size(0.6f * w, 0.42f * w))
    val stemX = 0.08f * w
    val top = 1.1f * up
    // The stem runs from 0.15w to 1.1w above foot.
    drawLine(ink, foot + Offset(stemX, 0.15f * up), foot + Offset(stemX, top), w * 0.12f, cap = StrokeCap.Round)
    // The flag slopes from the stem top down-right to 0.45w across, 0.8w up.
    drawLine(ink, foot + Offset(stemX, top), foot + Offset(0.45f * w, up * 0.8f), w * 0.18f, cap = StrokeCap.Round)
}
