package at.tessera.sdk.login

import org.json.JSONObject

/**
 * The verifier, state and nonce of one sign-in attempt, kept as JSON while the app is
 * away at the authorize screen.
 */
internal data class Pending(
    val verifier: String,
    val state: String,
    val nonce: String,
) {
    fun toJson(): String = JSONObject()
        .put("verifier", verifier)
        .put("state", state)
        .put("nonce", nonce)
        .toString()

    companion object {
        fun create(): Pending = Pending(
            verifier = Oidc.random(32),
            state = Oidc.random(16),
            nonce = Oidc.random(16),
        )

        // Null if the text is not a JSON object or any of the three fields is missing or not a
        // string.
        fun of(json: String): Pending? {
            val o = Oidc.objectOf(json) ?: return null
            return Pending(
                verifier = o.opt("verifier") as? String ?: return null,
                state = o.opt("state") as? String ?: return null,
                nonce = o.opt("nonce") as? String ?: return null,
            )
        }
    }
}
