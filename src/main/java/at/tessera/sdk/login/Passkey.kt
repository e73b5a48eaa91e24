/*
 * Runs a passkey sign-up or sign-in against the PDS in three steps. start posts the intent and
 * gets back a ticket and the options for the device. The caller's device answers those options.
 * finish posts the ticket with that answer and gets back a proof and a DID, which run hands to the
 * redeemer with a fresh nonce. Every reply goes through answerOf, which turns refusals into typed
 * errors. handleState turns some of those error codes back into handle states.
 */
package at.tessera.sdk.login

import org.json.JSONObject
import java.net.URLEncoder

/**
 * Signing up and signing in with a passkey through the PDS's app-passkey endpoints.
 * The proof it collects is redeemed by the [Redeemer].
 */
internal class Passkey(
    private val config: TesseraConfig,
    private val redeemer: Redeemer = Redeemer(config),
    private val nonce: () -> String = { Oidc.random(16) },
) {
    // Trailing slashes are trimmed so that a pds value ending in "/" doesn't produce "//tessera".
    private val base = config.pds.trimEnd('/') + "/tessera/app-passkey"

    /**
     * Asks the PDS for a challenge.
     *
     * @param handle the handle of a new account; unused when signing in.
     */
    fun start(
        intent: TesseraIntent,
        handle: String? = null,
        inviteCode: String? = null,
    ): Challenge {
        val o = answerOf("start", Http.ask(base + "/start") {
            Http.post(this, JSON, startBody(config, intent, handle, inviteCode))
        })
        // A missing ticket, or an empty one, counts as an unusable answer.
        val ticket = o.text("ticket") ?: throw unusable("start")
        // publicKey must be a JSON object. It is serialized back to a string so the caller can
        // hand it to the device unchanged.
        val key = (o.opt("publicKey") as? JSONObject)?.toString() ?: throw unusable("start")
        return Challenge(ticket, key)
    }

    /**
     * Would this handle be available here?
     */
    fun handleState(handle: String): TesseraHandle = try {
        val o = answerOf("handle", Http.ask(
            base + "/handle?handle=" + URLEncoder.encode(handle, "UTF-8")))
        // Only real booleans count. A missing field or the string "true" throws unusable, whose
        // code "passkey" is rethrown below.
        when (o.opt("available")) {
            true -> TesseraHandle.AVAILABLE
            false -> when (o.opt("reason")) {
                "taken" -> TesseraHandle.TAKEN
                "reserved" -> TesseraHandle.RESERVED
                else -> TesseraHandle.INVALID
            }
            else -> throw unusable("handle")
        }
    } catch (e: TesseraLoginException) {
        // Refusals that problemOf mapped to "taken" or "handle" become states rather than errors.
        // Any other code is rethrown.
        when (e.code) {
            "taken" -> TesseraHandle.TAKEN
            "handle" -> TesseraHandle.INVALID
            else -> throw e
        }
    }

    /**
     * Sends the device's answer with the ticket and gets the proof and DID back.
     */
    fun finish(ticket: String, response: String): Proved {
        // The device's answer is embedded as a parsed object, not as a string. It is rejected
        // before any request if it isn't a JSON object.
        val body = JSONObject().put("ticket", ticket)
            .put("response", Oidc.objectOf(response)
                ?: throw TesseraLoginException("passkey", "the device's answer is not JSON"))
        val o = answerOf("finish", Http.ask(base + "/finish") {
            Http.post(this, JSON, body.toString())
        })
        return Proved(
            proof = o.text("proof") ?: throw unusable("finish"),
            did = o.text("did") ?: throw unusable("finish"),
        )
    }

    /**
     * Take it all the way. [ask] gets the options and gives back what the device made of
     * them.
     */
    suspend fun run(
        intent: TesseraIntent,
        handle: String? = null,
        inviteCode: String? = null,
        ask: suspend (options: String) -> String,
    ): TesseraSignIn {
        // The ticket from start must travel with the device's answer to finish. Each run also
        // redeems with a new nonce.
        val challenge = start(intent, handle, inviteCode)
        val response = ask(challenge.publicKey)
        val proved = finish(challenge.ticket, response)
        return redeemer.redeemProof(proved.proof, nonce(), proved.did)
    }

    /**
     * What the PDS offers: [publicKey] goes to whatever shows the sheet, and the [ticket]
     * goes back with the device's answer.
     */
    data class Challenge(val ticket: String, val publicKey: String)

    data class Proved(val proof: String, val did: String)

    companion object {
        private const val JSON = "application/json"

        fun startBody(
            config: TesseraConfig,
            intent: TesseraIntent,
            handle: String?,
            inviteCode: String?,
        ): String = JSONObject()
            .put("intent", if (intent == TesseraIntent.CREATE) "signup" else "signin")
            .put("clientId", config.clientId)
            .also { body ->
                if (intent == TesseraIntent.CREATE) {
                    // For CREATE, a null handle throws before anything is sent. An empty invite
                    // code is left out. Other intents never send a handle or an invite code.
                    body.put("handle", handle
                        ?: throw TesseraLoginException("handle", "a new account needs a handle"))
                    if (!inviteCode.isNullOrEmpty()) body.put("inviteCode", inviteCode)
                }
            }.toString()

        @Throws(TesseraLoginException::class)
        fun answerOf(path: String, a: Http.Answer): JSONObject {
            // A non-OK status goes through problemOf. An OK reply whose body isn't a JSON object
            // is unusable.
            if (!a.ok) throw problemOf(path, a.status, a.body)
            return Oidc.objectOf(a.body) ?: throw unusable(path)
        }

        private fun unusable(path: String) =
            TesseraLoginException("passkey", "$path answered with something unusable")

        fun problemOf(path: String, status: Int, body: String): Exception {
            val cause = Oidc.issuerErrorOf(body)
            val msg = "$path refused: ${cause ?: "HTTP $status"}"
            // Order matters. A 404 yields Fallback even when its cause is "InvalidHandle". A 429
            // whose cause is "HandleNotAvailable" still maps to "taken". An unmatched cause on a
            // 429 maps to "limit", with a message like "start refused: HTTP 429" when the body
            // names no cause.
            return when {
                cause == "OriginNotAllowed" -> Fallback("the PDS does not list this app")
                status == 404 -> Fallback("the PDS has no app path")
                cause == "HandleNotAvailable" -> TesseraLoginException("taken", msg)
                cause == "InvalidHandle" -> TesseraLoginException("handle", msg)
                cause == "InviteCodeRequired" -> TesseraLoginException("invite", msg)
                cause == "RateLimitExceeded" || status == 429 ->
                    TesseraLoginException("limit", msg)
                else -> TesseraLoginException("passkey", msg)
            }
        }

        /**
         * An empty string or a non-string value is treated the same as a missing field.
         */
        private fun JSONObject.text(name: String) =
            (opt(name) as? String)?.takeIf { it.isNotEmpty() }
    }
}
