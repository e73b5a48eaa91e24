/*
 * Submits account creation through TesseraLogin and maps the outcome onto the screen's state
 * holders. A result goes to onSignedIn and a null result calls onClose. Known error codes either
 * mark the name check, reveal the invite field, or fill failure with a message, and busy is reset
 * in the finally block.
 */
package at.tessera.sdk.start

import android.app.Activity
import androidx.compose.runtime.MutableState
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import java.util.concurrent.CancellationException

// Create the account: hand the typed name with its [SUFFIX] appended,
// plus an invite code only when one was shown and filled.
internal suspend fun runSignUp(
    login: TesseraLogin,
    activity: Activity,
    onClose: () -> Unit,
    onSignedIn: (TesseraSignIn) -> Unit,
    onError: (TesseraLoginException) -> Unit,
    failure: MutableState<String?>,
    name: MutableState<String>,
    invite: MutableState<String>,
    wantsInvite: MutableState<Boolean>,
    check: MutableState<Check?>,
    busy: MutableState<Boolean>,
) {
    // Clears the previous message so only this attempt's failure can show.
    failure.value = null
    try {
        val handle = "${name.value}$SUFFIX"
        // Example: an invite of "  " trims to empty and becomes null, while " AB1 " is sent as
        // "AB1" only if wantsInvite is true and as null otherwise.
        val code = invite.value.trim().ifEmpty { null }.takeIf { wantsInvite.value && it != null }
        val result = login.signUp(activity, handle, code)
        if (result != null) onSignedIn(result) else onClose()
    } catch (error: TesseraLoginException) {
        // Name errors only update check and leave failure null.
        when (error.code) {
            "cancelled" -> Unit // backing out is not a failure
            "handle" -> check.value = Check.INVALID
            "taken" -> check.value = Check.TAKEN
            "invite" -> {
                // a brand-new account now needs an invite code
                wantsInvite.value = true
                failure.value = "Für ein neues Konto braucht es gerade einen Einladungscode."
            }
            else -> {
                failure.value = when (error.code) {
                    "network" -> WORDS_OFFLINE
                    "limit" -> WORDS_LIMIT
                    else -> WORDS_FAILED
                }
                // Only the remaining codes reach onError; cancelled, handle, taken and invite stay
                // local to this screen.
                onError(error)
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation never shows WORDS_FAILED or reaches onError.
        throw error
    } catch (error: Exception) {
        failure.value = WORDS_FAILED
        onError(unexpected(error))
    } finally {
        // Runs on every path, so the busy state cannot stay stuck after an error.
        busy.value = false
    }
}
