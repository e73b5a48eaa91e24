/*
 * Bridges a stream of sign-ins to the screen: each delivery clears creating and calls the current
 * signedIn lambda read through State.
 */
package at.tessera.sdk.start

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraSignIn
import kotlinx.coroutines.flow.FlowCollector

internal class SignedInCollector(
    private val login: TesseraLogin,
    private val creating: MutableState<Boolean>,
    private val signedIn: State<(TesseraSignIn) -> Unit>,
) : FlowCollector<TesseraSignIn?> {

    override suspend fun emit(value: TesseraSignIn?) {
        // A non-null emission triggers a claim; only a claimed sign-in is delivered.
        if (value == null) return
        // The claimed value, not the emitted one, is passed on; a null claim leaves creating
        // unchanged.
        val freshly = login.claim() ?: return
        creating.value = false
        signedIn.value(freshly)
    }
}
