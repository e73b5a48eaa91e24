package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.room.RankTime
import at.tessera.buzzr.room.RightAnswer
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink

/**
 * Meldet die behaltene Antwort (`leave`) und Zeit (`rank`) an den Raum.
 * Beides best-effort: Fehler werden nur geloggt.
 */
internal suspend fun sendKept(
    answer: RightAnswer?,
    time: RankTime?,
    room: RoomLink,
) {
    if (answer != null) {
        // Each call has its own try, so a failed leave still lets rank run; a null value skips its
        // call.
        try {
            RoomClient(room).leave(answer)
        } catch (e: Throwable) {
            Log.w("buzzr-heard", "room: answer not left: ${e.message}")
        }
    }
    if (time != null) {
        try {
            RoomClient(room).rank(time)
        } catch (e: Throwable) {
            Log.w("buzzr-heard", "room: time not ranked: ${e.message}")
        }
    }
}
