/*
 * Compose building blocks for the career mode: a mode switch, a card with the host's level and
 * progress, a full-screen dialog of chart tiers and genre charts, a list of what the last round
 * opened, and SetupState helpers that map member ids to names and colors. Views only read
 * SetupState and GameState. User actions go back through GameViewModel (setCareer, togglePool) or
 * through the onClick and onDone callbacks the caller passes in. Each card draws a GenreHelix
 * behind its content, and where progress is shown, headAt carries it as a fraction.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.OpenedFor
import at.tessera.buzzr.SetupState
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.Career
import at.tessera.buzzr.music.Cut
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.music.Level
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.speech.AnswerCheck

/* --------- Bausteine für die Karriere-Ansicht --------- */

/** Umschalter zwischen Karriere und freiem Spiel. */
@Composable
fun ModeChoice(state: SetupState, vm: GameViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Positional arguments are selected, onClick and label; both chips read the same
        // state.career flag, so exactly one is selected, and clicking the selected chip calls
        // setCareer again with the same value.
        FilterChip(state.career, { vm.setCareer(true) }, { Text("Karriere") })
        FilterChip(!state.career, { vm.setCareer(false) }, { Text("Freies Spiel") })
    }
}

/** Karte mit Level und Fortschritt des Gastgebers. */
@Composable
fun CareerCard(state: SetupState, onClick: () -> Unit) {
    val t = state.table
    val level = t.host.level
    val next = level.next
    // Picks the genre with the highest value in the host's genres map; an empty map passes null to
    // byId, and a null result falls back to Genres.plain below.
    val genre = Genres.byId(t.host.genres.maxByOrNull { it.value }?.key)
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.07f), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.18f)),
        ) {
        // The helix is drawn first so the Row is laid over it; matchParentSize makes it take the
        // size of the Row rather than set it.
        Box(contentAlignment = Alignment.TopStart) {
            GenreHelix(genre ?: Genres.plain, playing = true,
                modifier = Modifier.matchParentSize().alpha(0.30f),
                units = 300f, headAt = 0.95f)
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(Modifier.size(48.dp).background(gold, CircleShape), contentAlignment = Alignment.Center) {
            // Shows the level as a 1-based number, so the first Level constant appears as "1".
            Text((level.ordinal + 1).toString(), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color(0xFF111111))
        }
        Column(Modifier.weight(1f)) {
            Text("Deine Karriere", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(level.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
            Text(
                when {
                    // Without a host profile nothing is counted; otherwise the gap is next.from
                    // minus solved, e.g. 37 solved with next.from 50 gives "noch 13".
                    state.hostId == null -> "Mit Profil spielen, dann zählt jeder erkannte Song."
                    next == null    -> "${t.host.solved} Songs erkannt · alles offen"
                    else            -> "${t.host.solved} Songs erkannt · noch ${next.from - t.host.solved} bis „${next.opens}“"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
            }
        }
    }
}

/* ---------- Charts-Leiter ----------
   Die Stufen der Deezer-Charts und darunter die Genre-Charts. */
@Composable
fun ChartsLadder(state: SetupState, vm: GameViewModel, onDone: () -> Unit) {
    val c = state.table.host
    // Pool with id Career.CHARTS, or null when it is not among state.pools; then the play button
    // below is not shown.
    val combi = state.pools.firstOrNull { it.id == Career.CHARTS }
    // Each chart level is paired with the chart places it stands for; the order runs from the
    // first tier to unlock up to the last.
    val stufen = listOf(
        Level.CHARTS_10 to (1 to 10),
        Level.CHARTS_25 to (11 to 25),
        Level.CHARTS_50 to (26 to 50),
        Level.CHARTS_100 to (51 to 100),
    )
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // weight(1f) gives the scrolling column all height left over after the button row,
                // which keeps that row pinned at the bottom.
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Charts", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                    Text(
                        "Die Deezer-Charts von oben nach unten. Jeder erkannte Song zählt für die nächste Stufe.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    stufen.forEachIndexed { i, (lv, bereich) ->
                        val offen = c.solved >= lv.from
                        // Threshold of the tier before, or EARWORM's threshold for the first tier,
                        // so each tier's bar covers only the span between two thresholds.
                        val vorher = (if (i == 0) Level.EARWORM else stufen[i - 1].first).from
                        // Progress inside that span, clamped to 0..1: with vorher 20, lv.from 40
                        // and 30 solved, (30-20)/(40-20) gives 0.5; below vorher it is 0, past
                        // lv.from it is 1.
                        val weit = ((c.solved - vorher).toFloat() / (lv.from - vorher)).coerceIn(0f, 1f)
                        // Nur die höchste offene Stufe animiert die Helix.
                        val aktiv = offen && i == stufen.indexOfLast { c.solved >= it.first.from }
                        Surface(
                            Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
                            color = if (offen) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.07f),
                            border = BorderStroke(1.dp, if (offen) MaterialTheme.colorScheme.primary.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.18f)),
                            ) {
                            Box(contentAlignment = Alignment.TopStart) {
                                // No helix while the tier has no progress; headAt follows weit,
                                // and startAt differs per tier (4000, 4700, 5400, 6100).
                                if (weit > 0f) GenreHelix(Genres.ofTheme("Pop"), playing = aktiv,
                                    modifier = Modifier.matchParentSize().alpha(0.35f),
                                    units = 300f, headAt = weit, startAt = 4000f + i * 700f)
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                Box(Modifier.size(40.dp).background(
                                    if (offen) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.12f),
                                    CircleShape), contentAlignment = Alignment.Center) {
                                    // Open tiers show a check mark, locked ones their position 1
                                    // to 4 in the list.
                                    Text(if (offen) "✓" else (i + 1).toString(), fontWeight = FontWeight.Black,
                                        color = if (offen) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                                }
                                Column(Modifier.weight(1f)) {
                                    // bereich.second is the upper place of the tier, used both as
                                    // the "Top N" label and as the end of the range below.
                                    Text("Top ${bereich.second}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                                    Text("Platz ${bereich.first} bis ${bereich.second}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                Text(if (offen) "offen" else "🔒 ab ${lv.from} Songs", fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium)
                            }
                            }
                        }
                    }
                    // Genre-Charts: offen, sobald das jeweilige Genre offen ist.
                    Text("Genre-Charts", style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    // Genre charts are all pools whose id starts with "chart:", minus the combined
                    // charts pool, which is covered by the tiers above.
                    state.pools.filter { it.id.startsWith("chart:") && it.id != Career.CHARTS }.forEach { pl ->
                        val offen = c.cut(pl) != null
                        Text(pl.icon + "  " + pl.title + if (offen) " · offen" else "  🔒",
                            color = if (offen) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold)
                    }
                    Text("Eine Genre-Chart geht auf, sobald das Genre offen ist.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Aktionen außerhalb des Scrollbereichs - immer sichtbar.
                Row(
                    Modifier.fillMaxWidth().padding(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A cut only exists when the host's access to the combined pool is
                    // Access.Open; a locked pool yields null and hides the play button.
                    val cut = combi?.let { (state.access(it) as? Access.Open)?.cut }
                    if (combi != null && cut != null) {
                        Button(
                            onClick = { if (combi.id !in state.chosenPools) vm.togglePool(combi); onDone() },
                            modifier = Modifier.weight(1f).height(52.dp),
                        ) { Text(if (cut is Cut.Top) "Top ${cut.places} spielen" else "Charts spielen", fontWeight = FontWeight.Bold) }
                    }
                    // Closes the dialog without changing the pool selection.
                    Button(onClick = onDone, modifier = Modifier.weight(1f).height(52.dp)) { Text("Fertig") }
                }
            }
        }
    }
}

/** Was in der gerade gespielten Runde neu geöffnet wurde. */
@Composable
fun NewlyOpen(opened: List<OpenedFor>, state: GameState) {
    // An empty list renders nothing, not even the header.
    if (opened.isEmpty()) return
    Text("NEU OFFEN", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, letterSpacing = 2.sp)
    // Pro Eintrag zeigen, was geöffnet wurde und für wen.
    opened.forEachIndexed { i, n ->
        val who = state.players.firstOrNull { it.name == n.player }
        val col = who?.let { playerColor(it) } ?: MaterialTheme.colorScheme.primary
        val song = n.song
        val shape = RoundedCornerShape(14.dp)
        val fill = Color.White.copy(alpha = 0.07f)
        Surface(Modifier.fillMaxWidth(), shape = shape, color = fill,
            ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Nur der erste Eintrag animiert die Helix.
            GenreHelix(n.opened.genre ?: Genres.plain, playing = i == 0,
                modifier = Modifier.matchParentSize().alpha(0.30f),
                units = 280f, headAt = 0.95f, startAt = i * 900f + 4000f)
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Entries opened by a song show its cover; others show the player's first letter in a
            // circle of the player's color.
            if (song != null) {
                Cover(song.coverUrl, Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)))
            } else {
                Box(Modifier.size(52.dp).background(col, CircleShape), contentAlignment = Alignment.Center) {
                    // take(1) yields an empty string for an empty name, so the circle then stays
                    // blank.
                    Text(n.player.take(1).uppercase(), color = onPlayerColor(col),
                        fontSize = 20.sp, fontWeight = FontWeight.Black)
                }
            }
            Column(Modifier.weight(1f)) {
                Text("${n.opened.title} · offen für ${n.player}", fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A song shows artist and title in the display form from AnswerCheck; otherwise
                // the opened item's own detail text is shown.
                Text(if (song != null) "${AnswerCheck.shownArtist(song)} – ${AnswerCheck.shownTitle(song.title)}"
                     else n.opened.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        }
        }
    }
}


/** Warum ein Pool gesperrt ist bzw. wer ihn im Spiel geöffnet hat. */
fun SetupState.noteOn(pool: SongPool): String? =
    when (val a = access(pool)) {
        is Access.Locked -> a.why
        is Access.Open   -> a.through?.let { nameOfMember(it) }?.let { "von $it" }
    }

/* --------- Bausteine für die Karriere-Ansicht --------- */

fun SetupState.colorOfMember(id: String?): Color? {
    // Finds the first member whose id equals the given id; the map key is the member's name, which
    // is then looked up in names.
    val member = members.entries.firstOrNull { it.value.id == id } ?: return null
    val p = names.indexOf(member.key)
    // A member whose name is not in names gets no color.
    if (p < 0) return null
    // Uses the color chosen for that seat when colors has an entry at that position, otherwise the
    // seat index itself; e.g. with two entries in colors and p = 3, paletteColor(3) is used.
    val ci = if (p < colors.size) colors[p] else p
    return paletteColor(ci)
}

/**
 * Returns the map key of the first member with that id, or null when none matches.
 */
fun SetupState.nameOfMember(id: String?): String? =
    members.entries.firstOrNull { it.value.id == id }?.key
