/*
 * Small stateless Compose pieces for the game's stage and sheets: a seconds formatter, a heading,
 * a translucent card, a buzz verdict mark, a fastest-time tile, a theme sleeve and a theme chip.
 * Each one only draws from the values it is given and reports taps through its onClick lambda,
 * keeping no state of its own. The fastest-time tile formats its time through the seconds helper,
 * and the sleeve shows a theme's first cover through Cover and albumCoverUrl, falling back to the
 * theme's icon when there is none.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.room.FirstPlace
import java.util.Locale

/** A time in seconds with two decimals, e.g. 1234 ms as "1,23 s". */
fun seconds(millis: Int): String = String.format(Locale.GERMANY, "%.2f s", millis / 1000f)

/** A section heading in the sheets. */
@Composable
fun ProfileTitle(text: String) {
    Text(text, color = gold, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
}

/** A see-through card on the stage. */
@Composable
fun Glass(modifier: Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f)),
        content = content,
    )
}

/** A buzz's verdict: right, half right or wrong. */
@Composable
fun Verdict(right: Boolean, half: Boolean) {
    // Order matters: right is checked before half, so right = true and half = true shows "✓", and
    // only right = false with half = true shows "½".
    val (mark, colour) = when {
        right -> "✓" to Color(0xFF5BD68A)
        half -> "½" to gold
        else -> "✗" to Color(0xFFFF7B6B)
    }
    Text(mark, color = colour, fontWeight = FontWeight.Black)
}

/** A song someone was fastest on: the time and the day. */
@Composable
fun FirstTile(item: FirstPlace, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.07f)) {
        Column(Modifier.width(96.dp).padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Locale.GERMANY puts a comma before the decimals, so 980 ms reads "🏆 0,98 s";
            // maxLines = 1 keeps long times from wrapping in the 96 dp tile.
            Text("🏆 " + seconds(item.millis), fontWeight = FontWeight.Bold, maxLines = 1)
            // Only the first ten characters of at are shown, which is what the tile's comment
            // calls the day; a null at leaves the tile with the time alone.
            item.at?.let { Text(it.take(10), style = MaterialTheme.typography.bodySmall, maxLines = 1) }
        }
    }
}

/**
 * A theme as a sleeve: its cover, its title and what it needs. A picked theme is framed in gold, a
 * locked one dimmed; [color] marks the member whose career opened it.
 */
@Composable
fun Sleeve(pool: SongPool, picked: Boolean, locked: Boolean, note: String?, color: Color?, onClick: () -> Unit) {
    // Locked and picked are independent, so a locked theme can also be picked and then gets both
    // the faint 0.03 fill and the 2 dp gold frame.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = Color.White.copy(alpha = if (locked) 0.03f else 0.08f),
        border = BorderStroke(if (picked) 2.dp else 1.dp, if (picked) gold else Color.White.copy(alpha = 0.14f)),
    ) {
        Column(Modifier.width(120.dp).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The 104 dp square exactly fills the column: 120 dp wide minus 8 dp padding on each
            // side.
            Box(Modifier.size(104.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center) {
                // Only the first cover is used; an empty covers list shows the theme's icon at
                // displaySmall size instead.
                val cover = pool.covers.firstOrNull()
                if (cover != null) Cover(albumCoverUrl(cover), Modifier.size(104.dp))
                else Text(pool.icon, style = MaterialTheme.typography.displaySmall)
                // Drawn after the cover inside the same Box, the 12 dp dot sits on top of it in
                // the top-right corner; a null color draws no dot.
                color?.let { Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(12.dp).background(it, CircleShape)) }
            }
            // The lock prefix and the half-alpha title go together; Color.Unspecified lets an
            // unlocked title keep the text colour it would have anyway, and two lines then an
            // ellipsis bound long titles.
            Text((if (locked) "🔒 " else "") + pool.title, fontWeight = FontWeight.Bold, maxLines = 2,
                overflow = TextOverflow.Ellipsis, color = if (locked) Color.White.copy(alpha = 0.5f) else Color.Unspecified)
            // A null note adds nothing, so the sleeve's height depends only on the title.
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2) }
        }
    }
}

/** A theme's chip: icon and title. */
@Composable
fun ThemesSheetPoolContent(pool: SongPool) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(pool.icon)
        Text(pool.title, maxLines = 1)
    }
}
