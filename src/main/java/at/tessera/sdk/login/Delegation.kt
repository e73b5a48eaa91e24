package at.tessera.sdk.login

import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Delegation — a holder granting one of their agents a delegation, or revoking it.
 *
 * The holder approves on their device with a passkey; the app never asserts the delegation
 * itself.
 */
class Delegation(private val config: TesseraConfig) {
    /**
     * Trimming keeps a configured trailing slash from producing a double slash in the path.
     */
    private val base: String = config.pds.trimEnd('/') + "/tessera/app-passkey"

    /**
     * Ask the holder to grant a delegation to [agent], or to revoke it when [scopes] is null.
     *
     * The answer carries the sentence the holder will approve; its challenge must be the
     * digest of that sentence, otherwise a [TesseraLoginException] is thrown.
     *
     * @param did        the account the agent belongs to.
     * @param agent      the agent identifier (DID).
     * @param scopes     the scopes to grant, or null to revoke.
     * @param validUntil expiry of the grant, or null for none; ignored when revoking.
     */
    fun prepare(did: String, agent: String, scopes: List<String>?, validUntil: String?): TesseraConsent = open {
        val payload = JSONObject()
            .put("intent", "delegation")
            .put("clientId", config.clientId)
            .put("did", did)
            .put("agent", agent)
            .put("action", if (scopes == null) "revoke" else "grant")
        if (scopes != null) {
            // With org.json, putting a null value removes the key, so a grant without expiry sends
            // no validUntil at all.
            payload.put("scopes", JSONArray(scopes)).put("validUntil", validUntil)
        }
        val started = Passkey.answerOf("start", Http.ask(base + "/start") {
            Http.post(this, JSON, payload.toString())
        })
        prepared(started, "start")
    }

    /**
     * Confirm the delegation with the holder's device response.
     *
     * @param consent  what [prepare] returned.
     * @param response the device's answer, as a JSON object.
     * @return the delegation that took effect.
     */
    fun finish(consent: TesseraConsent, response: String): TesseraDelegation = open {
        val payload = JSONObject().put("ticket", consent.ticket).put("response", Oidc.objectOf(response)
            ?: throw TesseraLoginException("passkey", "the device's answer is not JSON"))
        val done = Passkey.answerOf("finish", Http.ask(base + "/finish") {
            Http.post(this, JSON, payload.toString())
        })
        TesseraDelegation(
            text(done, "agent") ?: throw unusable("finish"),
            when (text(done, "action")) {
                "grant" -> true
                "revoke" -> false
                else -> throw unusable("finish")
            },
            text(done, "validUntil"),
        )
    }

    /** Verifies that the challenge the device is about to sign is the digest of the sentence. */
    private fun prepared(started: JSONObject, path: String): TesseraConsent {
        val sentence = text(started, "sentence") ?: throw unusable(path)
        val publicKey = started.opt("publicKey") as? JSONObject ?: throw unusable(path)
        // The device signs whatever challenge it is given, so this check ties the signature to the
        // sentence the holder reads. A challenge that is missing or not a string never equals the
        // digest and is rejected.
        if (publicKey.opt("challenge") != digestOf(sentence)) {
            throw TesseraLoginException("passkey",
                "the challenge is not the digest of the sentence")
        }
        // The public key options go back as JSON text for the device to use.
        return TesseraConsent(sentence, text(started, "ticket") ?: throw unusable(path), publicKey.toString())
    }

    companion object {
        private const val JSON = "application/json"

        /** The challenge of a consent request: SHA-256 of the sentence in UTF-8, base64url without padding. */
        @Throws(NoSuchAlgorithmException::class)
        fun digestOf(sentence: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(sentence.toByteArray(Charsets.UTF_8)))

        private fun unusable(path: String): TesseraLoginException =
            TesseraLoginException("passkey", "$path answered with something unusable")

        /** A non-empty string value of [name], or null. */
        private fun text(json: JSONObject, name: String): String? = (json.opt(name) as? String)?.takeIf(String::isNotEmpty)

        /** Maps a [Fallback] to `unsupported` and a consent mismatch to `account`. */
        private fun <T> open(block: () -> T): T = try {
            block()
        } catch (why: Fallback) {
            throw TesseraLoginException("unsupported", why.why)
        } catch (thrown: TesseraLoginException) {
            // Only messages ending in "ConsentMismatch" are recast as an account error. Every
            // other login error, including the non-JSON device answer, is rethrown unchanged.
            throw if (thrown.message?.endsWith("ConsentMismatch") == true)
                TesseraLoginException("account", thrown.message!!) else thrown
        }
    }
}
