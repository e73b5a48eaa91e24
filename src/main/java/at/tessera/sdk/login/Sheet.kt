package at.tessera.sdk.login

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import java.util.concurrent.CancellationException

/**
 * The passkey sheet: runs the Credential Manager calls and translates what
 * the device throws into the error to carry.
 */
internal object Sheet {
    /** Runs the sheet and keeps the faithful answer — raw authenticator JSON. */
    suspend fun get(activity: Activity, publicKey: String): String {
        // Every Credential Manager failure leaves this call as a TesseraLoginException or a
        // Fallback. Coroutine cancellation passes through untouched.
        val response = guarded {
            CredentialManager.create(activity).getCredential(
                activity,
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(publicKey))),
            )
        }
        // A device may return a credential of another type, such as a password. The cast then
        // yields null, and the call fails as "passkey" rather than with a ClassCastException.
        val credential = response.credential as? PublicKeyCredential
        return credential?.authenticationResponseJson
            ?: throw TesseraLoginException("passkey", "the device answered with something that is not a passkey")
    }

    /** Creates a passkey and keeps the raw registration JSON. */
    suspend fun create(activity: Activity, publicKey: String): String {
        val response = guarded {
            CredentialManager.create(activity).createCredential(
                activity,
                CreatePublicKeyCredentialRequest(publicKey),
            )
        }
        // Any create response other than a passkey registration yields null here and is reported
        // the same way.
        val created = response as? CreatePublicKeyCredentialResponse
        return created?.registrationResponseJson
            ?: throw TesseraLoginException("passkey", "the device answered with something that is not a passkey")
    }

    /**
     * Runs [block] and turns whatever the device throws into the error to
     * carry.
     */
    suspend fun <T> guarded(block: suspend () -> T): T =
        try {
            block()
        } catch (e: GetCredentialException) {
            // Get and create failures share no common catch here, so each kind is translated
            // through its own overload.
            throw problemOf(e)
        } catch (e: CreateCredentialException) {
            throw problemOf(e)
        } catch (e: CancellationException) {
            // Coroutine cancellation: pass it through.
            throw e
        } catch (e: TesseraLoginException) {
            // Errors that are already translated are rethrown unchanged. This clause, the Fallback
            // clause and the CancellationException clause must stay above the catch of Exception,
            // or these errors would be flattened to a class-name failure.
            throw e
        } catch (e: Fallback) {
            // Already translated: pass it through.
            throw e
        } catch (e: Exception) {
            // Anything else is reported by its class name, not as a stack
            // trace.
            throw Sheet.failed(e.javaClass.simpleName)
        }

    /**
     * The error to carry. A caller the device does not link to this app
     * (GMS [50152] in the message) becomes a fallback, but a tap the user
     * made stays a tap the user made.
     */
    fun problemOf(e: GetCredentialException): Exception = linkedOr(sorted(e), e.errorMessage)

    fun problemOf(e: CreateCredentialException): Exception =
        linkedOr(sorted(e), e.errorMessage)

    /**
     * The dismissal check must come before the marker check. Otherwise a closed sheet whose
     * message also carries [50152] would be reported as a fallback instead of a cancellation.
     */
    private fun linkedOr(problem: Exception, message: CharSequence?): Exception =
        when {
            // A dismissal stays a dismissal.
            problem is TesseraLoginException && problem.code == "cancelled" -> problem
            // The marker overrides every other mapping except a dismissal, including a generic
            // failure or another fallback.
            unlinked(message) -> Fallback("the device does not link this app to the PDS")
            else -> problem
        }

    /** The marker of an unlinked caller in the device's message. */
    private fun unlinked(message: CharSequence?): Boolean =
        message != null && "[50152]" in message

    /** Maps a failed get to the error to carry. */
    private fun sorted(e: GetCredentialException): Exception = when (e) {
        is GetCredentialCancellationException ->
            // The library calls a dismissal an error: this says what it was.
            Sheet.cancelled()
        is NoCredentialException ->
            // A condition to show, not a defect of the device.
            Fallback("no passkey on this device")
        is GetCredentialProviderConfigurationException ->
            Fallback("no credential provider")
        is GetCredentialUnsupportedException ->
            Fallback("the device has no Credential Manager")
        is GetPublicKeyCredentialDomException ->
            Sheet.domProblem(e.domError, e.type)
        else -> Sheet.failed(e.type)
    }

    /** Maps a failed create to the error to carry. */
    private fun sorted(e: CreateCredentialException): Exception = when (e) {
        is CreateCredentialCancellationException ->
            Sheet.cancelled()
        is CreateCredentialNoCreateOptionException ->
            // A device that keeps no passkeys at all.
            Fallback("nothing on this device keeps passkeys")
        is CreateCredentialProviderConfigurationException ->
            Fallback("no credential provider")
        is CreateCredentialUnsupportedException ->
            Fallback("the device has no Credential Manager")
        is CreatePublicKeyCredentialDomException ->
            Sheet.domProblem(e.domError, e.type)
        else -> Sheet.failed(e.type)
    }

    /**
     * The code is the exception's type string. It only reaches the message when the DOM error is
     * neither NotAllowedError nor SecurityError.
     */
    private fun domProblem(
        error: DomError,
        code: String,
    ): Exception = when (error) {
        is NotAllowedError ->
            // Treated as a dismissal.
            Sheet.cancelled()
        is SecurityError ->
            // The app is not linked on this device: a precondition, never a
            // reason to retry.
            Fallback("the device does not link this app to the PDS")
        else -> Sheet.failed(code)
    }

    /**
     * The code "cancelled" is what linkedOr matches to keep a dismissal from becoming a fallback.
     * Changing the string breaks that rule.
     */
    private fun cancelled(): TesseraLoginException =
        TesseraLoginException("cancelled", "the passkey sheet was closed")

    /**
     * The code goes into the message verbatim. For example, "Foo" gives "the device's passkey call
     * failed: Foo".
     */
    private fun failed(code: String): TesseraLoginException =
        TesseraLoginException("passkey", "the device's passkey call failed: $code")
}
