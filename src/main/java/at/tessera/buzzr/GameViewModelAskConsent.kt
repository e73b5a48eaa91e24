package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.room.Remember
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomLink
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Asks the login for a grant (or a revocation) for Buzzr's agent and
 * hands it to the consent sheet, as long as the same account is still
 * signed in.
 */
internal suspend fun GameViewModel.askConsent(
    room: RoomLink,
    kind: Remember.Said,
    sub: String,
    login: TesseraLogin,
) {
    try {
        val client = RoomClient(room)
        if (kind == Remember.Said.REMEMBER && !remember.mayRemember) {
            // Remembering is only asked for once the agent has confirmed
            // that the last forget went through.
            val consent = client.hostConsent()
            // The account may have changed while waiting; a consent for another account must not
            // update the state.
            if (account.value?.sub != sub) return
            remember = remember.after(consent)
            if (!remember.mayRemember) {
                _notice.value = "Buzzr hat das Löschen noch nicht bestätigt. Versuch es gleich noch einmal."
                return
            }
        }

        // A missing agent ends up in the general catch and is shown as a notice.
        val buzzr = client.buzzr() ?: throw IOException("no agent")

        val granted = when (kind) {
            Remember.Said.REMEMBER, Remember.Said.HIDE ->
                login.delegation(buzzr, listOf("buzzr.games"), GameViewModel.until(364L))
            Remember.Said.SHOW ->
                login.delegation(buzzr, listOf("buzzr.games", "buzzr.profile"), GameViewModel.until(364L))
            // The forget grant uses a much shorter span than the 364 passed for the other grants.
            Remember.Said.FORGET -> login.delegation(buzzr, listOf("buzzr.forget"), GameViewModel.until(1L))
            Remember.Said.PAUSE -> login.revocation(buzzr)
        }

        // The sheet stays with the session it was asked in.
        if (account.value?.sub == sub) {
            _consentAsk.value = ConsentAsk(kind, granted)
        }
    } catch (failure: TesseraLoginException) {
        Log.w("buzzr-heard", "consent: ${failure.code}")
        _notice.value = consentNotice(failure.code)
    } catch (failure: CancellationException) {
        // Cancellation must pass through, or the general Exception catch below would swallow it
        // and the coroutine would carry on as if not cancelled.
        throw failure
    } catch (failure: Exception) {
        Log.w("buzzr-heard", "consent: ${failure.message}")
        _notice.value = if (remember.forgetOpen) "Buzzr hat das Löschen noch nicht bestätigt. Versuch es gleich noch einmal."
        else "Buzzr ist gerade nicht zu erreichen."
    } finally {
        // Runs on every exit, including the early returns and cancellation, so the busy flag never
        // stays set.
        _consentBusy.value = false
    }
}
