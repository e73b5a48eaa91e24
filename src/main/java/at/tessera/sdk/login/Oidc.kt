/*
 * Builds and checks each step of an OpenID Connect code flow with PKCE, plus a separate proof
 * grant. authorizeUrl combines config with a caller-made state, nonce and challengeOf(verifier).
 * isRedirect spots the return navigation, and codeOf checks its state and takes the code.
 * tokenForm or proofForm build the token POST body, and tokensOf, claimsOf, claimProblem and
 * accountOf check what comes back. The caller must keep state, nonce and verifier from
 * authorizeUrl until codeOf, tokenForm and claimProblem use them. toJson and accountOfJson convert
 * an account to stored JSON and back.
 */
package at.tessera.sdk.login

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * OAuth / OpenID Connect helpers: PKCE (RFC 7636), redirect interception,
 * form bodies and ID token checks.
 */
internal object Oidc {

    /** The Tessera proof grant's `grant_type`. */
    const val PROOF_GRANT = "urn:tessera:params:oauth:grant-type:app-passkey"

    /**
     * Allowance in seconds for exp, so it must be in the same unit as the now given to
     * claimProblem.
     */
    const val CLOCK_SKEW = 60L

    /**
     * URL-safe alphabet with no '=' padding, the form RFC 7636 needs for S256 challenges.
     */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** Base64url of `bytes` CSPRNG bytes. */
    fun random(bytes: Int): String =
        b64.encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    /** RFC 7636: the S256 challenge is the unpadded base64url of `SHA-256(verifier)`. */
    fun challengeOf(verifier: String): String =
        b64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** RFC 6749 Appendix B form encoding. Input order is wire order. */
    fun form(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }

    /**
     * challenge must be challengeOf of the verifier that later goes into tokenForm, and state and
     * nonce are checked again by codeOf and claimProblem.
     */
    fun authorizeUrl(
        config: TesseraConfig,
        state: String,
        nonce: String,
        challenge: String,
        intent: TesseraIntent = TesseraIntent.START,
        fresh: Boolean = false,
    ): String {
        // A list, not a map, because form writes the pairs in the given order.
        val fields = mutableListOf(
            "response_type" to "code",
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "scope" to config.scope,
            "state" to state,
            "nonce" to nonce,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        )
        // Optional parameters, sent only when asked for.
        if (fresh) fields += "prompt" to "login"
        // START and any other intent send no intent field.
        if (intent == TesseraIntent.CREATE) fields += "intent" to "create"
        return "${issuerOf(config)}/auth?${form(*fields.toTypedArray())}"
    }

    /**
     * The redirect_uri must repeat the one sent in authorizeUrl.
     */
    fun tokenForm(config: TesseraConfig, code: String, verifier: String): String = form(
        "grant_type" to "authorization_code",
        "code" to code,
        "redirect_uri" to config.redirectUri,
        "client_id" to config.clientId,
        "code_verifier" to verifier,
    )

    /**
     * Exchanges a proof instead of a code, so no code or verifier is sent, but a nonce and scope
     * are.
     */
    fun proofForm(config: TesseraConfig, proof: String, nonce: String): String = form(
        "grant_type" to PROOF_GRANT,
        "client_id" to config.clientId,
        "proof" to proof,
        "nonce" to nonce,
        "scope" to config.scope,
    )

    /** The issuer URL without trailing slashes. */
    fun issuerOf(config: TesseraConfig): String = config.issuer.trimEnd('/')

    /**
     * Interception decides where the bridge page ends and the app begins: scheme,
     * host, port and path must match. Query and fragment are never compared.
     */
    fun isRedirect(redirectUri: String, incoming: String): Boolean {
        // If either string fails to parse, it is never treated as the redirect.
        val expected = uriOf(redirectUri) ?: return false
        val actual = uriOf(incoming) ?: return false
        return expected.scheme != null && expected.scheme.equals(actual.scheme, ignoreCase = true) &&
            expected.host != null && expected.host.equals(actual.host, ignoreCase = true) &&
            expected.port == actual.port &&
            expected.rawPath.ifEmpty { "/" } == actual.rawPath.orEmpty().ifEmpty { "/" }
    }

    /** Everything arriving by redirect is untrusted until its state proves it ours. */
    fun codeOf(incoming: String, expectedState: String): String {
        val query = queryOf(incoming)
        val state = query["state"]
        // State is checked before error, so an error redirect from another sign-in fails with
        // "state", not "denied". MessageDigest.isEqual compares all bytes rather than stopping at
        // the first difference.
        if (state == null ||
            !MessageDigest.isEqual(state.toByteArray(Charsets.UTF_8), expectedState.toByteArray(Charsets.UTF_8))
        ) {
            throw TesseraLoginException("state", "the redirect does not belong to the sign-in in progress")
        }
        query["error"]?.let { throw TesseraLoginException("denied", "the bridge answered $it") }
        // An empty code= counts the same as a missing code.
        return query["code"]?.takeIf { it.isNotEmpty() }
            ?: throw TesseraLoginException("token", "the redirect carries no code")
    }

    data class Tokens(val idToken: String, val accessToken: String?)

    fun tokensOf(body: String): Tokens {
        val json = objectOf(body)
            ?: throw TesseraLoginException("token", "token response is not JSON")
        /**
         * A non-string or empty id_token counts as missing, and likewise access_token becomes
         * null.
         */
        val idToken = (json.opt("id_token") as? String)?.takeIf(String::isNotEmpty)
            ?: throw TesseraLoginException("token", "token response without id_token")
        return Tokens(idToken, (json.opt("access_token") as? String)?.takeIf(String::isNotEmpty))
    }

    /** The `error` field of an issuer's JSON answer, if any. */
    fun issuerErrorOf(body: String): String? = objectOf(body)?.opt("error") as? String

    /**
     * Returns null unless there are exactly three dot-separated parts, the middle part is valid
     * base64url, which may be unpadded, and it decodes to a JSON object.
     */
    fun claimsOf(idToken: String): JSONObject? {
        val parts = idToken.split('.')
        if (parts.size != 3) return null
        return try {
            objectOf(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Names the first failing ID token claim, or null when all checks pass. */
    fun claimProblem(claims: JSONObject, issuer: String, clientId: String, nonce: String, now: Long): String? {
        // An exact string match, so a trailing slash difference fails, and a non-string iss always
        // fails.
        if (claims.opt("iss") != issuer) return "iss"
        val aud = claims.opt("aud")
        // An array aud passes if any entry equals clientId, and a string must equal it.
        val audienceOk = when (aud) {
            is JSONArray -> (0 until aud.length()).any { aud.opt(it) == clientId }
            else -> aud == clientId
        }
        if (!audienceOk) return "aud"
        val exp = claims.opt("exp") as? Number
        // With now=1000, exp=941 passes and exp=940 fails, because 940 <= 1000-60.
        if (exp == null || exp.toDouble() <= now - CLOCK_SKEW) return "exp"
        // Must equal the nonce sent in authorizeUrl, which ties the token to this sign-in.
        if (claims.opt("nonce") != nonce) return "nonce"
        val subject = claims.opt("sub") as? String
        // Only subjects starting with "did:" are accepted.
        if (subject == null || !subject.startsWith("did:")) return "sub"
        return null
    }

    fun accountOf(sub: String, userinfo: JSONObject): TesseraAccount {
        // The userinfo answer must name the same subject as the ID token, or the account is
        // refused.
        if (userinfo.opt("sub") != sub) throw TesseraLoginException("claims", "userinfo sub")
        return TesseraAccount(
            sub = sub,
            handle = userinfo.opt("preferred_username") as? String,
            name = userinfo.opt("name") as? String,
            picture = userinfo.opt("picture") as? String,
        )
    }

    /**
     * Text that is not a JSON object, such as "[1]" or "", gives null.
     */
    fun objectOf(text: String): JSONObject? = try {
        JSONObject(text)
    } catch (_: JSONException) {
        null
    }

    private fun uriOf(text: String): URI? = try {
        URI(text)
    } catch (_: URISyntaxException) {
        null
    }

    /** Decoded query parameters; the first occurrence of a name wins. */
    private fun queryOf(incoming: String): Map<String, String> {
        // The query stays encoded until after splitting, so an encoded "%26" inside a value does
        // not split it.
        val raw = uriOf(incoming)?.rawQuery ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val index = pair.indexOf('=')
            val rawName = if (index < 0) pair else pair.substring(0, index)
            // A pair without '=' maps its name to an empty value.
            val rawValue = if (index < 0) "" else pair.substring(index + 1)
            try {
                // putIfAbsent keeps the first value, so "state=a&state=b" gives "a". URLDecoder
                // also turns '+' into a space.
                result.putIfAbsent(
                    URLDecoder.decode(rawName, "UTF-8"),
                    URLDecoder.decode(rawValue, "UTF-8"),
                )
            } catch (_: IllegalArgumentException) {
                // an undecodable pair is skipped
            }
        }
        return result
    }
}

/**
 * With org.json, putting a null value leaves the key out, so missing fields are absent from the
 * JSON rather than written as null.
 */
internal fun TesseraAccount.toJson(): String = JSONObject()
    .put("sub", sub)
    .put("handle", handle)
    .put("name", name)
    .put("picture", picture)
    .toString()

/** Reads an account back from [toJson]'s form; null without a `sub`. */
internal fun accountOfJson(json: String): TesseraAccount? {
    val o = Oidc.objectOf(json) ?: return null
    // A sub that is missing or not a string gives no account.
    val sub = (o.opt("sub") as? String) ?: return null
    return TesseraAccount(
        sub = sub,
        handle = o.opt("handle") as? String,
        name = o.opt("name") as? String,
        picture = o.opt("picture") as? String,
    )
}
