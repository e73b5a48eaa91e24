/*
 * Shows one first-place entry of a lazy list as a tile whose click stores that track, its game and
 * its timing values in the shared opened state.
 */
package at.tessera.buzzr.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import at.tessera.buzzr.room.FirstPlace
import at.tessera.buzzr.room.Profile

@Composable
internal fun LazyItemScope.FirstPlaceItem(
    i: Int,
    items: List<FirstPlace>,
    profile: Profile,
    opened: MutableState<OpenedSong?>
) {
    val item = items[i]
    // First recent game whose songs contain the track, or null if none does.
    val game = profile.recent.find { r -> r.songs.any { it.trackId == item.trackId } }
    val onClick = remember(item, game) {
        { opened.value = OpenedSong(item.trackId, null, game, item.millis, item.at) }
    }
    FirstTile(item, onClick)
}
