package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.room.RoomClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls the roster until the host's seat flags a name clip, then fetches
// that clip and keeps it under the given name.
internal suspend fun awaitNameClip(client: RoomClient, hostId: String, model: GameViewModel, name: String) {
    try {
        while (true) {
            if (client.members().any { it.id == hostId && it.nameClip }) {
                // A null clip also ends the wait.
                client.nameClip(hostId)?.let { withContext(Dispatchers.IO) { keepNameClip(model, name, it) } }
                return
            }
            delay(400)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller still stops the loop instead of being swallowed by the
        // catch below.
        throw e
    } catch (e: Exception) {
        Log.w("buzzr-heard", "name clip: ${e.message}")
    }
}
