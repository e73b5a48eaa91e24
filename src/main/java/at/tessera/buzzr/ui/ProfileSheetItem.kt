package at.tessera.buzzr.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import at.tessera.buzzr.room.FirstPlace
import at.tessera.buzzr.room.Profile

/**
 * Same as PlayerSheetItem, but looks up games in the shown profile.
 */
@Composable
internal fun LazyItemScope.ProfileSheetItem(
    i: Int,
    items: List<FirstPlace>,
    shown: Profile,
    opened: MutableState<OpenedSong?>
) {
    val item = items[i]
    // First recent game of the shown profile containing this track, else null.
    val game = shown.recent.find { r -> r.songs.any { it.trackId == item.trackId } }
    // Rebuilt only when item or game changes, not on every recomposition.
    val onClick = remember(item, game) {
        { opened.value = OpenedSong(item.trackId, null, game, item.millis, item.at) }
    }
    FirstTile(item, onClick)
}
