/*
 * Performs one sign-in through TesseraLogin and routes the outcome to the screen's handlers. Both
 * handlers are read through State when invoked, so the latest lambdas are used, and busy is
 * cleared once the attempt ends.
 */
package at.tessera.sdk.start

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import java.util.concurrent.CancellationException

// Runs the sign-in; the outcome lands in the hosting screen's own handlers
// (forwarded here as function parameters).
internal suspend fun runSignIn(
    login: TesseraLogin,
    activity: Activity,
    signedIn: State<(TesseraSignIn) -> Unit>,
    failed: State<(TesseraLoginException) -> Unit>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = login.signIn(activity)
        if (result != null) signedIn.value(result)
    } catch (error: TesseraLoginException) {
        // A "cancelled" code is dropped silently, just like a null result above.
        if (error.code != "cancelled") failed.value(error)
    } catch (error: CancellationException) {
        // Coroutine cancellation is rethrown so the generic catch below never reports it as a
        // failure.
        throw error
    } catch (error: Exception) {
        failed.value(unexpected(error))
    } finally {
        busy.value = false
    }
}
