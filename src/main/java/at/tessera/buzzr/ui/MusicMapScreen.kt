/*
 * Draws the host's genre progress as a full-screen map, with genre cells in a grid of columns
 * against decade rows and lines joining each genre to those in its from list. A cell's disc, its
 * progress ring and its links light up once the host has songs in the genres involved. Tapping a
 * cell stores its genre id in chosen, which opens GenreThemes, a bottom sheet of that genre's
 * pools. Closing the sheet clears chosen. Cells, labels and lines are all positioned from the
 * AXIS, HEAD, ROW and RECORD constants.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.material3.ExperimentalMaterial3Api
import at.tessera.buzzr.music.Access
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.SetupState
import at.tessera.buzzr.music.Career
import at.tessera.buzzr.music.Genre
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.music.MusicMap

/**
 * Dismissing the dialog and pressing Fertig both call onDone. The chosen id is held with
 * rememberSaveable, so an open sheet survives configuration changes.
 */
@Composable
fun MusicMapScreen(state: SetupState, vm: GameViewModel, onLadder: () -> Unit, onDone: () -> Unit) {
    val host = state.table.host
    val eras = remember { MusicMap.eras() }
    // Only spots whose genre Genres.byId resolves are kept, each paired with that genre; the rest
    // get no cell and draw no lines of their own.
    val placed = remember {
        MusicMap.spots.mapNotNull { spot -> Genres.byId(spot.genre)?.let { spot to it } }
    }
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize().background(Stage), color = Color.Transparent) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Deine Musik", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                    Text(
                        if (state.hostId == null) "Mit Profil spielen, dann leuchtet ein Genre mit dem ersten Song, den du daraus erkennst."
                        else "${host.solved} Songs erkannt. Ein Genre leuchtet mit dem ersten Song daraus; tipp es an für seine Themen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // The padding comes after verticalScroll, so maxWidth below excludes the 12dp
                // sides, and the grid may grow taller than the screen and scroll.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 12.dp)) {
                    // Spaltenbreite: die Fläche rechts der Jahrzehnt-Achse, gleich auf alle Spalten verteilt.
                    val cell = (maxWidth - AXIS) / MusicMap.columns.size
                    // The grid height is the title strip plus one ROW per era, e.g. 34dp + 6 ×
                    // 116dp = 730dp for six eras; every child is then placed in it by absolute
                    // offset.
                    Box(Modifier.fillMaxWidth().height(HEAD + ROW * eras.size)) {
                        // The lines are drawn first, so the cells composed after them sit on top.
                        // The lambda is remembered with cell, eras, placed and host as keys, so a
                        // new width or host value rebuilds it.
                        Canvas(
                            Modifier.matchParentSize(),
                            onDraw = remember(cell, eras, placed, host) {
                                {
                                    for ((spot, genre) in placed) for (fromGenre in spot.from) {
                                        val from = MusicMap.spots.first { it.genre == fromGenre }
                                        // A link is lit only when the host has at least one song
                                        // in both genres; otherwise it is drawn thin and faint in
                                        // white.
                                        val lit = (host.genres[spot.genre] ?: 0) > 0 && (host.genres[fromGenre] ?: 0) > 0
                                        val colour = if (lit) Color(genre.palette[2].toLong()) else Color.White
                                        drawLine(
                                            colour.copy(alpha = if (lit) 0.8f else 0.14f),
                                            centre(this, cell, eras, from.column, from.era),
                                            centre(this, cell, eras, spot.column, spot.era),
                                            strokeWidth = (if (lit) 2.5f else 1.5f).dp.toPx(),
                                            cap = StrokeCap.Round,
                                        )
                                    }
                                }
                            },
                        )

                        // Titles sit in the HEAD strip, offset by AXIS plus index × cell; with
                        // cell = 73dp, column 2 starts at 44 + 146 = 190dp.
                        for ((column, title) in MusicMap.columns.withIndex()) Text(
                            title.uppercase(), Modifier.offset(x = AXIS + cell * column).width(cell).padding(horizontal = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center, fontWeight = FontWeight.Black, fontSize = 9.sp, lineHeight = 11.sp,
                            maxLines = 2,
                        )
                        // Each decade label is placed 8dp above its row's disc centre, so a label
                        // about 16dp high lines up with the records; row 2 gives 34 + 232 + 28 =
                        // 294dp.
                        for ((row, era) in eras.withIndex()) Text(
                            "${era}er", Modifier.offset(y = HEAD + ROW * row + 8.dp + RECORD / 2 - 8.dp).width(AXIS),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                            softWrap = false, maxLines = 1,
                        )

                        for ((spot, genre) in placed) {
                            val songs = host.genres[spot.genre] ?: 0
                            // Each cell spans one column and one ROW, and its row is the index of
                            // spot.era in eras.
                            Field(genre, songs, Modifier
                                .offset(x = AXIS + cell * spot.column, y = HEAD + ROW * eras.indexOf(spot.era))
                                .size(cell, ROW)) { chosen = spot.genre }
                        }
                    }
                }

                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton({ onLadder() }) { Text("Rangliste") }
                    Button({ onDone() }) { Text("Fertig") }
                }
            }
        }
    }

    // The sheet appears only while chosen names a genre that Genres.byId knows, and its onClose
    // resets chosen.
    chosen?.let { Genres.byId(it) }?.let { genre ->
        GenreThemes(genre, state, vm) { chosen = null }
    }
}

/**
 * Gives a disc centre in pixels, where x is the column middle and y adds Field's 8dp top padding
 * and RECORD/2 to the row top. Column 1 of the first era with cell = 73dp gives (153.5dp, 70dp).
 * The 8dp must match Field's padding or the lines miss the discs.
 */
private fun centre(scope: DrawScope, cell: Dp, eras: List<Int>, column: Int, era: Int): Offset = with(scope) {
    Offset((AXIS + cell * column + cell / 2).toPx(), (HEAD + ROW * eras.indexOf(era) + 8.dp + RECORD / 2).toPx())
}

// Ein Genre-Feld: die CD mit Fortschrittsring, darunter das Etikett mit Name und Songzahl.
@Composable
private fun Field(genre: Genre, songs: Int, modifier: Modifier, onClick: () -> Unit) {
    val known = songs > 0
    // The ring sweeps 360 degrees × towards, so a towards of 0.5 draws half a ring.
    val towards = MusicMap.towards(songs, MusicMap.steps(genre))
    val colour = Color(genre.palette[2].toLong())
    Column(modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(RECORD), contentAlignment = Alignment.Center) {
            Disc(genre, Modifier.fillMaxSize().padding(5.dp), known)
            Canvas(
                Modifier.fillMaxSize(),
                onDraw = remember(known, colour, towards) {
                    {
                        // The arcs are inset by half a stroke and shrunk by a whole one, so the
                        // 3dp ring stays inside the RECORD box. The coloured arc starts at -90
                        // degrees, the top, and is drawn over a faint full track only once a song
                        // is known.
                        val stroke = 3.dp.toPx()
                        drawArc(Color.White.copy(alpha = .14f), 0f, 360f, false, Offset(stroke / 2, stroke / 2), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke))
                        if (known) drawArc(
                            colour, -90f, 360f * towards, false, Offset(stroke / 2, stroke / 2),
                            Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round),
                        )
                    }
                },
            )
        }
        Column(
            Modifier.background(LABEL, RoundedCornerShape(6.dp)).padding(horizontal = 3.dp, vertical = 1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unknown genres show a dimmed name and no count.
            Text(genre.name, color = if (known) Color.Unspecified else Color.White.copy(alpha = .5f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            if (known) Text("$songs", color = colour, fontSize = 11.sp, lineHeight = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GenreThemes(genre: Genre, state: SetupState, model: GameViewModel, onClose: () -> Unit) {
    val songs = state.table.host.genres[genre.id] ?: 0
    // next is the first step above the host's count; steps 1, 5 and 12 with 3 songs give 5, which
    // reads "noch 2". It is null once the count reaches the last step, or when there are no steps.
    val next = MusicMap.steps(genre).firstOrNull { it > songs }
    // The charts pool is dropped, and the genre's other pools are ordered by Career.needs
    // ascending, with ties keeping their order.
    val pools = state.pools.filter { it.id != Career.CHARTS && Genres.of(it).id == genre.id }.sortedBy { Career.needs(genre, it) }
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(genre.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                Text(
                    when {
                        // This is tested before songs == 0, so a genre with no steps reads as
                        // fully open even with no songs.
                        next == null -> "${songs.songs()} erkannt · alle Themen offen"
                        songs == 0 -> "Noch kein Song erkannt. Der erste öffnet das Genre."
                        else -> "${songs.songs()} erkannt · noch ${next - songs} bis zu den nächsten Themen"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keys are pool ids, so ids must not repeat within one genre's list, because
                // LazyRow rejects duplicate keys.
                items(pools, key = { it.id }) { pool ->
                    val access = state.access(pool)
                    // Chosen pools are matched by pool.id, not by the pool object.
                    val chosen = state.chosenPools.contains(pool.id)
                    val locked = access is Access.Locked
                    val rules = state.noteOn(pool)
                    // Only open pools whose access names a through member get a blob colour; every
                    // other pool gets null.
                    val blob: Color? = if (access is Access.Open) {
                        access.through
                            ?.let { state.colorOfMember(it) }
                    } else null
                    // Keyed on model and pool, so recompositions reuse one action and a new one is
                    // made only when either changes.
                    val toggle = remember(model, pool) {
                        TogglePoolAction(model, pool)
                    }
                    Sleeve(pool, chosen, locked, rules, blob, toggle)
                }
            }
        }
    }
}

/** A genre's record: grooves in its colours once a song of it is known, grey before. */
@Composable
private fun Disc(genre: Genre, modifier: Modifier, known: Boolean) {
    Canvas(modifier) {
        val colours = if (known) genre.palette.map { Color(it) } else listOf(Color(0xFF3A3A44), Color(0xFF24242C))
        // Appending the first colour closes the sweep gradient, so no hard seam shows where it
        // wraps.
        drawCircle(Brush.sweepGradient(colours + colours.first()))
        // The three groove radii are 0.29, 0.38 and 0.47 of the smaller side, drawn under a label
        // at 0.18 and a hole at 0.04.
        for (groove in 1..3) drawCircle(Color.Black.copy(alpha = 0.25f), size.minDimension * (0.2f + groove * 0.09f), style = Stroke(1f))
        drawCircle(colours.first(), size.minDimension * 0.18f)
        drawCircle(Color.Black, size.minDimension * 0.04f)
    }
}

private fun Int.songs() = if (this == 1) "1 Song" else "$this Songs"

/**
 * AXIS is the width of the decade column, HEAD the height of the title strip, ROW one era's height
 * and RECORD the disc size. Both the layout and centre read them, so changing one moves the cells
 * and the lines together.
 */
private val AXIS = 44.dp
private val HEAD = 34.dp
private val ROW = 116.dp
private val RECORD = 56.dp
// Trägerfarbe der Genre-Labels.
private val LABEL = Color(0xE6141033)
