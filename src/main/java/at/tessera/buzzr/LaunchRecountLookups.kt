package at.tessera.buzzr

import at.tessera.buzzr.room.ProfileSong
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** Starts one look-up per wanted song; [lookups] bounds how many of them run at once. */
internal fun CoroutineScope.launchRecountLookups(
    wanted: List<ProfileSong>,
    lookups: Semaphore,
    found: ConcurrentHashMap<Long, String>,
    none: ConcurrentHashMap.KeySetView<Long, Boolean>,
) {
    // Every song is launched at once as a child of this scope, so this returns before any look-up
    // ends; an empty list launches none.
    wanted.forEach { song ->
        launch { recountSong(lookups, song, found, none) }
    }
}
