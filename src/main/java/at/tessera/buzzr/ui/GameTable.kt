/*
 * Compose screens for a finished game's results and for the leaderboard. WholeGame lists a game's
 * seats, then its songs and their buzzes. StrongThemes lists the themes a player came first in,
 * keeping only themes found among the given pools. genresOf builds the genre chips for BoardSheet.
 * BoardSheet keeps the chosen genre and theme ids as saveable state and turns them into a list of
 * pool ids, the scope. It reloads the board through produceState whenever that scope changes, then
 * draws one of three states: Asking, Away or Shown.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.music.Genre
import at.tessera.buzzr.music.Genres
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.Fellow
import at.tessera.buzzr.room.GameTable
import at.tessera.buzzr.room.StrongIn

import java.util.concurrent.CancellationException

/**
 * Seats, the recogniser of a song and every buzzer are named through this, so an unnamed seat
 * reads as "Mitspieler" everywhere.
 */
fun seatName(seat: GameTable.Seat): String = seat.name ?: "Mitspieler"

/**
 * A finished game at once: every seat with its points, then every song with
 * who recognised it and everyone who buzzed. Seat names are tappable only when
 * [onPlayer] is given and the seat has a key.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WholeGame(table: GameTable, onPlayer: ((Fellow) -> Unit)?, onSong: (GameTable.Song) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Seats are drawn in list order, and the rank text comes from seat.place, not from the
        // position in the list.
        table.seats.forEach { seat ->
            val tapped = if (onPlayer != null && seat.key != null)
                // The key is non-null here because of the condition above, so the Fellow always
                // carries a key, though its name may be null.
                Modifier.clickable(onClickLabel = "Profil zeigen") { onPlayer(Fellow(seat.name, seat.key)) }
            else Modifier
            // Clipping comes before the clickable so the ripple keeps the rounded shape, and
            // padding comes after it so the padded area is tappable too.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .then(tapped)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only place 1 gets the primary colour; every other place uses onSurface.
                Text("${seat.place}.", Modifier.width(28.dp),
                    color = if (seat.place == 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Black)
                // The own seat gets " (du)" and bold text, and seats without a name are muted.
                Text(seatName(seat) + if (seat.you) " (du)" else "", Modifier.weight(1f),
                    color = if (seat.name == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (seat.you) FontWeight.Bold else FontWeight.Normal,
                    textDecoration = if (tapped != Modifier) TextDecoration.Underline else null,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The singular is used only for exactly 1, so 0 gives "0 Punkte" and 1 gives "1
                // Punkt".
                Text("${seat.points} ${if (seat.points == 1) "Punkt" else "Punkte"}",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        // The whole song card opens that song through onSong.
        table.songs.forEach { song ->
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "Mehr zum Song") { onSong(song) }
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Without an albumId, Cover receives null instead of a URL.
                    Cover(song.albumId?.let(::albumCoverUrl), Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)))
                    Column(Modifier.weight(1f)) {
                        Text(song.title ?: "Song", fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // listOfNotNull drops a missing artist, and the second entry is never null
                        // because of the elvis. For example, artist "X" and by = 2 give "X ·
                        // erkannt von " followed by seat 2's name, while no artist and by = null
                        // give just "nicht erkannt". by must be a valid index into table.seats, or
                        // the lookup throws.
                        val line = listOfNotNull(
                            song.artist,
                            song.by?.let { "erkannt von ${seatName(table.seats[it])}" } ?: "nicht erkannt",
                        ).joinToString(" · ")
                        Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                // Everyone who buzzed on this song, with their verdict and time.
                if (song.buzzes.isNotEmpty()) {
                    // A start padding of 56 dp is the 44 dp cover plus the 12 dp row spacing, so
                    // the buzzes line up under the title text.
                    FlowRow(
                        Modifier.padding(start = 56.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // sortedWith returns a new sorted list and leaves song.buzzes in its own
                        // order; b.seat must be a valid seat index.
                        song.buzzes.sortedWith(BuzzAtMillisOrder()).forEach { b ->
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Verdict(b.right, b.half)
                                Text("${seatName(table.seats[b.seat])} ${seconds(b.atMillis)}", maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The themes a player came first in, with how often. Themes that are not
 * among [pools] are left out; nothing is shown when none remain.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StrongThemes(strong: List<StrongIn>, pools: List<SongPool>) {
    // Each entry is matched to the first pool with the same id, which supplies its title; entries
    // with no matching pool are dropped and the order of strong is kept. For example, strong [(a,
    // 3), (z, 1)] with only pool a, titled "Rock", yields ["Rock" to 3].
    val known = strong.mapNotNull { s -> pools.firstOrNull { it.id == s.theme }?.let { it.title to s.count } }
    // Returning here emits nothing at all, not even the "Stark in" heading.
    if (known.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ProfileTitle("Stark in")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            known.forEach { (theme, count) ->
                Surface(
                    shape = RoundedCornerShape(50),
                    color = Color.White.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
                ) {
                    // A count of 3 reads as "<title> · 3× Platz 1".
                    Text(
                        "$theme · $count× Platz 1",
                        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * The themes grouped under the genre each one belongs to, plain genres left
 * out, sorted by genre name.
 */
fun genresOf(pools: List<SongPool>): List<Pair<Genre, List<SongPool>>> =
    pools.groupBy(Genres::of)
        .filterKeys { !it.isPlain }
        .toList()
        .sortedBy { it.first.name }

/**
 * The leaderboard sheet, narrowed to a genre and optionally to one theme of
 * it. Names with a key open that player via [onPlayer].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BoardSheet(vm: GameViewModel, onPlayer: (Fellow) -> Unit, onClose: () -> Unit) {
    // themes and genres are read again on every recomposition, so the chips follow whatever
    // vm.themes currently holds.
    val themes = vm.themes
    val genres = genresOf(themes)
    // Only ids are saved, so the choice survives configuration changes; null means no filter at
    // that level.
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var theme by rememberSaveable { mutableStateOf<String?>(null) }
    // If the saved genre id matches none of the current genres, pools falls back to all themes
    // while genre stays set.
    val pools = genre?.let { id -> genres.firstOrNull { it.first.id == id }?.second } ?: themes
    // With a theme chosen, the scope is just that id; otherwise it is every pool id. For example,
    // a genre with pools p1 and p2 gives [p1, p2] with no theme chosen and [p2] once p2 is chosen.
    val scope = theme?.let { listOf(it) } ?: pools.map { it.id }

    // Asking while the board loads; no board or a failed request shows as Away.
    val look by produceState<BoardLook>(BoardLook.Asking, scope) {
        // produceState restarts whenever scope changes, compared with equals. Resetting to Asking
        // first keeps the previous board from showing while the new one loads.
        value = BoardLook.Asking
        // A null result from vm.board is shown as Away.
        value = try {
            vm.board(scope)?.let { BoardLook.Shown(it) } ?: BoardLook.Away
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load cancelled by a new scope, or by leaving
            // composition, is not turned into Away; on the JVM, the coroutines
            // CancellationException is this same class.
            throw e
        } catch (e: Exception) {
            // Any other failure also shows Away, so the sheet never sees the exception.
            BoardLook.Away
        }
    }

    // skipPartiallyExpanded makes the sheet open fully, and dismissing it only calls onClose.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color(0xFF141033)) {
        // Scrolling is applied before padding, so the padding scrolls along with the content.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Bestenliste", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // "Alle" clears both levels, which widens the scope to every theme.
                Choice("Alle", genre == null) { genre = null; theme = null }
                // Picking a genre clears theme, so a theme from another genre is not kept in the
                // scope.
                genres.forEach { (g, _) -> Choice(g.name, genre == g.id) { genre = g.id; theme = null } }
            }
            // The theme row exists only while a genre is set, and it lists that genre's pools.
            if (genre != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Choice("Ganzes Genre", theme == null) { theme = null }
                    pools.forEach { p -> Choice(p.title, theme == p.id) { theme = p.id } }
                }
            }

            // Binding look to board lets the Shown branch smart-cast and read board.board.
            when (val board = look) {
                BoardLook.Asking -> Box(Modifier.fillMaxWidth().height(120.dp), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                }
                BoardLook.Away -> Text(
                    "Die Bestenliste ist gerade nicht zu erreichen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                is BoardLook.Shown -> {
                    // Rows are shown in the order the board gives them, and the rank is simply
                    // index + 1, with the first row in the primary colour.
                    val rows = board.board.rows
                    if (rows.isEmpty()) {
                        Text(
                            "Hier gibt es noch keine Zeiten. Gezählt wird ab diesem Update, für alle, die der Bestenliste zugestimmt haben.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Glass(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(vertical = 6.dp)) {
                                rows.forEachIndexed { i, row ->
                                    val tap = if (row.key != null) Modifier.clickable(onClickLabel = "Profil zeigen") {
                                        onPlayer(Fellow(row.name, row.key))
                                    } else Modifier
                                    Row(
                                        Modifier.fillMaxWidth().then(tap).padding(horizontal = 14.dp, vertical = 8.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            "${i + 1}.",
                                            Modifier.width(28.dp),
                                            color = if (i == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = FontWeight.Black, fontSize = 16.sp,
                                        )
                                        Column(Modifier.weight(1f)) {
                                            Text(row.name, fontWeight = FontWeight.Bold,
                                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                                            Text(
                                                "${row.records} Rekorde · ${row.podium} aufs Podest · ${row.songs} Songs",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                            )
                                        }
                                        // The row's best value is drawn through seconds, in the
                                        // primary colour.
                                        Text(seconds(row.best), color = MaterialTheme.colorScheme.primary,
                                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                                    }
                                }
                            }
                        }
                        // The footer shows the board's own song count, which is separate from the
                        // per-row song counts.
                        Text(
                            "Über ${board.board.songs} Songs mit Zeiten. Gezählt wird ab diesem Update.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Choice(label: String, chosen: Boolean, onChoose: () -> Unit) {
    // The clip comes before the clickable so the ripple stays inside the pill. A chosen pill gets
    // a primary tint and border, and the others get faint white ones.
    Surface(
        Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onChoose),
        shape = RoundedCornerShape(50),
        color = if (chosen) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, if (chosen) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.18f)),
    ) {
        // Labels are limited to one line, so long theme titles are cut at the pill's edge.
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}
