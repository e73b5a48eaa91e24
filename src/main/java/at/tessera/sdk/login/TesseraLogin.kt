package at.tessera.sdk.login

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sign in and manage delegations for an Android app.
 *
 * Signing in either runs a passkey flow on the phone or opens a page in a
 * Chrome Custom Tab, whose result returns through a redirect this app
 * registers. The session is kept on the device.
 *
 * While a passkey sign-in is running it reports so in [signingIn].
 */
public class TesseraLogin(
    context: Context,
    private val config: TesseraConfig,
) {
    /**
     * The application context lets this object outlive the activity it was built from.
     */
    private val vault = Vault(context.applicationContext, config.clientId)
    private val redeemer = Redeemer(config)
    /**
     * With a SupervisorJob, one failed child does not cancel the others in this scope.
     */
    private val direct = Direct(
        Passkey(config, redeemer)::run,
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ::keep,
    )

    /**
     * Seeded from the vault, so a stored account is visible right after construction.
     */
    private val kept = MutableStateFlow(vault.get(ACCOUNT)?.let(::accountOfJson))

    /** The signed-in account, if there is one. */
    public val account: StateFlow<TesseraAccount?> = kept.asStateFlow()

    /** Whether a passkey flow is running right now. */
    public val signingIn: StateFlow<Boolean> get() = direct.running

    /** A finished sign-in that has not been taken with [claim] yet. */
    public val unclaimed: StateFlow<TesseraSignIn?> get() = direct.unclaimed

    /** Takes the unclaimed sign-in, if there is one. */
    public fun claim(): TesseraSignIn? = direct.claim()

    /**
     * Sign in in a Chrome Custom Tab.
     *
     * After a sign-out that asked for it, the page asks for the account
     * again. The answer comes back as a redirect that [handles] recognises.
     */
    public fun start(activity: Activity, intent: TesseraIntent = TesseraIntent.START) {
        val pending = Pending.create()
        // Stored before the tab opens so that finish can read the state, nonce and verifier when
        // the redirect arrives.
        vault.put(PENDING, pending.toJson())
        val asked = Oidc.authorizeUrl(
            config,
            pending.state,
            pending.nonce,
            Oidc.challengeOf(pending.verifier),
            intent,
            // Create after leaving has to ask for the name again, even though
            // the page remembers the device: otherwise the same browser
            // passkey answers with the account the person just left.
            intent == TesseraIntent.CREATE || vault.get(FRESH) != null,
        )
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(asked))
    }

    /**
     * Sign in with a passkey this phone holds, with no browser page.
     *
     * When the passkey flow cannot finish, it falls back to [start] and returns null.
     */
    public suspend fun signIn(activity: Activity): TesseraSignIn? =
        direct(activity, TesseraIntent.START, null, null)

    /** Sign up with a new passkey under [handle]; null when it fell back to [start]. */
    public suspend fun signUp(activity: Activity, handle: String, inviteCode: String? = null): TesseraSignIn? =
        direct(activity, TesseraIntent.CREATE, handle, inviteCode)

    /** The state of [handle], or null when the passkey flow falls back. */
    public suspend fun handleState(handle: String): TesseraHandle? = withContext(Dispatchers.IO) {
        try {
            Passkey(config, redeemer).handleState(handle)
        } catch (fallback: Fallback) {
            // A fallback here means the state cannot be read without the browser, which callers
            // see as null.
            null
        }
    }

    private suspend fun direct(
        activity: Activity,
        intent: TesseraIntent,
        handle: String?,
        inviteCode: String?,
    ): TesseraSignIn? {
        // Held weakly so the background passkey flow does not keep a closed activity alive.
        val reference = WeakReference(activity)
        return direct.run(
            intent,
            handle,
            inviteCode,
            // When the passkey flow falls back, the Custom Tab opens instead.
            { opened ->
                withContext(Dispatchers.Main) {
                    // If the activity is gone or finishing by then, no Custom Tab opens and the
                    // fallback does nothing.
                    reference.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
                        ?.let { start(it, opened) }
                }
            },
            { request ->
                withContext(Dispatchers.Main) {
                    // The passkey sheet needs a live activity, so a vanished one ends the flow
                    // with a "state" error instead of a fallback.
                    val act = reference.get()
                        ?: throw TesseraLoginException("state", "the activity that asked is gone")
                    if (intent == TesseraIntent.CREATE) Sheet.create(act, request)
                    else Sheet.get(act, request)
                }
            },
        )
    }

    /**
     * This runs the same steps as the end of finish, and must stay in line with it.
     */
    private fun keep(signIn: TesseraSignIn) {
        vault.put(PENDING, null)
        vault.put(ACCOUNT, signIn.account.toJson())
        // A completed sign-in stops forcing the next start to ask for the account again.
        vault.put(FRESH, null)
        kept.value = signIn.account
    }

    /** Whether a URL the system routed to us is the redirect of this app. */
    public fun handles(uri: Uri): Boolean = Oidc.isRedirect(config.redirectUri, uri.toString())

    /**
     * Finish sign-in from the redirect the Custom Tab sent back.
     *
     * Keeps the session so [account] updates. A failure clears the pending
     * sign-in, except a state mismatch.
     */
    public suspend fun finish(uri: Uri): TesseraSignIn =
        withContext(Dispatchers.IO) {
            val pending = vault.get(PENDING)?.let { Pending.of(it) }
                ?: throw TesseraLoginException("state", "no sign-in in progress")
            val code = try {
                Oidc.codeOf(uri.toString(), pending.state)
            } catch (error: TesseraLoginException) {
                // A state mismatch leaves the pending sign-in in place.
                if (error.code != "state") vault.put(PENDING, null)
                throw error
            }
            // Cleared before redeeming, so a failed redeem also leaves no pending sign-in and the
            // verifier is never reused.
            vault.put(PENDING, null)
            val signIn = redeemer.redeem(code, pending)
            vault.put(ACCOUNT, signIn.account.toJson())
            vault.put(FRESH, null)
            kept.value = signIn.account
            signIn
        }

    /**
     * Forget the session on this device.
     *
     * By default the next sign-in asks for the account again.
     */
    public fun signOut(askNext: Boolean = true) {
        direct.forget {
            vault.put(PENDING, null)
            vault.put(ACCOUNT, null)
            // Only the presence of this key is checked in start, so any non-null value would do.
            if (askNext) vault.put(FRESH, "1")
            kept.value = null
        }
    }

    /** Prepares a delegation of [scopes] to [agent] for the signed-in account. */
    public suspend fun delegation(
        agent: String,
        scopes: List<String>,
        validUntil: String,
    ): TesseraConsent = prepare(agent, scopes, validUntil)

    /** Prepares revoking what was delegated to [agent]. */
    public suspend fun revocation(agent: String): TesseraConsent = prepare(agent, null, null)

    /** Confirm with this phone's passkey, and commit on the server. */
    public suspend fun confirm(activity: Activity, consent: TesseraConsent): TesseraDelegation {
        val response = withContext(Dispatchers.Main) {
            try {
                Sheet.get(activity, consent.publicKey)
            } catch (error: Fallback) {
                // Confirming has no browser route, so a passkey fallback becomes a "passkey" error
                // here.
                throw TesseraLoginException("passkey", error.why)
            }
        }
        return withContext(Dispatchers.IO) { Delegation(config).finish(consent, response) }
    }

    private suspend fun prepare(agent: String, scopes: List<String>?, validUntil: String?): TesseraConsent {
        // Read from memory, so with nobody signed in this throws before any server call.
        val owner = kept.value?.sub
            ?: throw TesseraLoginException("state", "nobody is signed in")
        return withContext(Dispatchers.IO) {
            Delegation(config).prepare(owner, agent, scopes, validUntil)
        }
    }

    /**
     * Keys under which the vault stores the pending sign-in, the account and the ask-again mark.
     */
    private companion object {
        const val PENDING = "pending"
        const val ACCOUNT = "account"
        const val FRESH = "fresh"
    }
}
