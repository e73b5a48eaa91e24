package at.tessera.sdk.login

import java.net.HttpURLConnection

/** Redeems codes and proofs at the issuer's token endpoint. */
internal class Redeemer(
    private val config: TesseraConfig,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val issuer = Oidc.issuerOf(config)

    /** Redeems an authorization code with the verifier and nonce of the pending sign-in. */
    fun redeem(code: String, pending: Pending): TesseraSignIn = try {
        signInOf(Oidc.tokenForm(config, code, pending.verifier), expectedNonce = pending.nonce)
    } catch (refused: Refused) {
        // Refused is private, so callers only ever get the TesseraLoginException it carries.
        throw refused.problem
    }

    /** Redeems a proof; the id_token's sub must match [did]. */
    fun redeemProof(proof: String, nonce: String, did: String): TesseraSignIn = try {
        signInOf(Oidc.proofForm(config, proof, nonce), expectedNonce = nonce, subject = did)
    } catch (refused: Refused) {
        // The issuer does not accept this client for the proof grant: start over.
        if (refused.error in NOT_AN_OWN_APP) {
            throw Fallback("the bridge does not take this client for an own app", TesseraIntent.START)
        }
        throw refused.problem
    }

    /** A refusal at the token endpoint, with the issuer's error code if it gave one. */
    private class Refused(val error: String?, val problem: TesseraLoginException) : Exception()

    /** Exchanges the form for tokens, checks the id_token claims and fetches the userinfo. */
    private fun signInOf(
        form: String,
        expectedNonce: String,
        subject: String? = null,
    ): TesseraSignIn {
        val answer = Http.ask("$issuer/token") { Http.post(this, "application/x-www-form-urlencoded", form) }
        if (!answer.ok) {
            // Wrapped in Refused so redeemProof can read the issuer's error code; the userinfo
            // request throws a plain TesseraLoginException, so a Fallback can only come from this
            // token call.
            throw Refused(Oidc.issuerErrorOf(answer.body), refusal("token", answer))
        }
        val tokens = Oidc.tokensOf(answer.body)

        val claims = Oidc.claimsOf(tokens.idToken)
            ?: throw TesseraLoginException("token", "id_token malformed")
        /**
         * now() gives Unix seconds, the unit of the id_token time claims.
         */
        Oidc.claimProblem(claims, issuer, config.clientId, expectedNonce, now())
            ?.let { throw TesseraLoginException("claims", "id_token $it") }
        val sub = claims.getString("sub")
        // When a subject is expected, the id_token must be for it.
        if (subject != null && sub != subject) {
            throw TesseraLoginException("claims", "id_token sub")
        }

        val accessToken = tokens.accessToken
            ?: throw TesseraLoginException("token", "token response without access_token")
        /**
         * The access token is used only after the id_token has passed every check.
         */
        val userInfo = request("$issuer/me") { setRequestProperty("authorization", "Bearer $accessToken") }.let {
            Oidc.objectOf(it) ?: throw TesseraLoginException("token", "userinfo is not JSON")
        }
        /**
         * The account's subject comes from the checked id_token, not from the userinfo body.
         */
        return TesseraSignIn(Oidc.accountOf(sub, userInfo), tokens.idToken)
    }

    private fun request(url: String, sign: HttpURLConnection.() -> Unit): String {
        val answer = Http.ask(url, sign)
        // The label is the last path segment, so "$issuer/me" is reported as "me refused: …".
        if (!answer.ok) throw refusal(url.substringAfterLast('/'), answer)
        return answer.body
    }

    private fun refusal(path: String, answer: Http.Answer): TesseraLoginException =
        TesseraLoginException(
            "token",
            // The issuer's error code if it gave one, the HTTP status otherwise.
            "$path refused: ${Oidc.issuerErrorOf(answer.body) ?: "HTTP ${answer.status}"}",
        )

    private companion object {
        val NOT_AN_OWN_APP = setOf("invalid_request", "unauthorized_client")
    }
}
