package at.tessera.buzzr

import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.ui.graphics.asImageBitmap

import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the room's ranking list for a song and, when it has a record holder,
 *  that holder's avatar. */
internal suspend fun GameViewModel.fetchRanks(room: RoomLink, songId: Long) {
    val client = RoomClient(room)
    // A failed request is only logged and leaves the current list and holder avatar unchanged.
    runCatching { client.ranks(songId) }.onFailure { Log.w("buzzr-heard", "room: no list: ${it.message}") }
        .getOrNull()?.let { list ->
            _ranks.value = list
            // The holder's face is only worth a request when there is a holder.
            if (list.recordName != null) client.holderAvatar(songId)?.let { raw ->
                _holder.value = withContext(Dispatchers.Default) {
                    // Bytes that do not decode give a null holder image.
                    BitmapFactory.decodeByteArray(raw, 0, raw.size)?.asImageBitmap()
                }
            }
        }
}
