package at.tessera.buzzr

import android.os.SystemClock
import android.util.Log
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import java.util.concurrent.CancellationException

/**
 * Say (or, when [step] is [Remember.Step.WITHDRAW], take back) the host's ranking answer in [room]; what is remembered
 * only changes while [sub] is still the signed-in account. On failure the answer is said again after 30 seconds.
 */
private suspend fun GameViewModel.sayHostRanked(
    room: RoomLink,
    step: Remember.Step,
    sub: String,
) {
    try {
        val client = RoomClient(room)
        if (step == Remember.Step.WITHDRAW) {
            client.withdrawHostRanked()
            // A sign-out or account switch during the call leaves what is remembered unchanged.
            if (account.value?.sub == sub) remember = remember.copy(hostRanked = false)
        } else {
            val consented = client.hostConsent()
            if (account.value?.sub == sub) remember = remember.after(consented)
        }
        saysAgainAt = 0L
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        rankedIn = null
        // Elapsed realtime is monotonic, so changing the wall clock cannot move the retry.
        saysAgainAt = SystemClock.elapsedRealtime() + 30000L
        Log.w("buzzr-heard", "room: ranking answer not said: ${cause.message}")
    }
}
