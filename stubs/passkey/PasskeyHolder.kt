/*
 * Stand-in for the phone's passkey holder (on a device: the system's credential provider), which
 * Robolectric does not have. It is not built into the app: the start command and the tests that
 * sign in install it with PasskeyHolder.install, as androidx.credentials finds a provider on a
 * phone without the system Credential Manager.
 */
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Makes a passkey when asked to create one, and answers with it when asked to sign. It signs
 * nothing (the sign-in stand-in checks no signature): its answers carry the credential id and the
 * client data with the challenge. While it holds no passkey for the asking party it answers "no
 * passkey".
 */
class PasskeyHolder(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    private class Held(val party: String, val id: String, val user: String)

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val asked = (request as? CreatePublicKeyCredentialRequest)?.requestJson?.let(::JSONObject)
            ?: return executor.execute { callback.onError(CreateCredentialUnsupportedException("passkeys only")) }
        val made = Held(asked.getJSONObject("rp").getString("id"), code(ByteArray(16).also(RANDOM::nextBytes)),
            asked.getJSONObject("user").getString("id"))
        held += made
        executor.execute {
            callback.onResult(CreatePublicKeyCredentialResponse(answer(made, "webauthn.create", asked).toString()))
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val asked = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>()
            .firstOrNull()?.requestJson?.let(::JSONObject)
        val allowed = asked?.optJSONArray("allowCredentials")
            ?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
        val passkey = held.lastOrNull { it.party == asked?.optString("rpId") && (allowed == null || it.id in allowed) }
            ?: return executor.execute { callback.onError(NoCredentialException("no passkey for this party")) }
        val answer = answer(passkey, "webauthn.get", asked!!)
        answer.getJSONObject("response").put("userHandle", passkey.user)
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(answer.toString()))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /** The passkey's answer to [asked], as an authenticator gives it back. */
    private fun answer(passkey: Held, type: String, asked: JSONObject): JSONObject {
        val client = JSONObject().put("type", type).put("challenge", asked.getString("challenge"))
            .put("origin", "android:apk-key-hash:buzzr")
        return JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", JSONObject().put("clientDataJSON", code(client.toString().toByteArray())))
    }

    companion object {
        private const val PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
        private val RANDOM = SecureRandom()
        private val held = mutableListOf<Held>()

        private fun code(bytes: ByteArray) =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * Puts an empty holder on the phone of [context]: the system Credential Manager, which
         * never answers under Robolectric, is taken away, and a service of the app names this
         * holder as its credential provider.
         */
        fun install(context: Context) {
            held.clear()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = PasskeyHolder::class.java.name
                metaData = Bundle().apply { putString(PROVIDER_KEY, PasskeyHolder::class.java.name) }
            })
        }
    }
}
