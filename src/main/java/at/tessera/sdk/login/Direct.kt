package at.tessera.sdk.login

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeout

/**
 * Runs the direct passkey sign-in on [scope], so it reaches its end even when the caller
 * stops waiting. A finished sign-in that nobody awaited any more is parked in [unclaimed].
 */
public class Direct
    internal constructor(
        private val way: suspend (intent: TesseraIntent, handle: String?, inviteCode: String?, signIn: suspend (publicKey: String) -> String) -> TesseraSignIn,
        private val scope: CoroutineScope,
        private val keep: (TesseraSignIn) -> Unit,
        internal val sheetTimeoutMs: Long = 300_000, // 5 min
    ) {
        private val busy = MutableStateFlow(false)
        private val parked = MutableStateFlow<TesseraSignIn?>(null)

        /**
         * Guards the finish's keep-vs-park decision against a concurrent [forget]. [forget]
         * bumps [signedOut], so a finish that started before the sign-out neither keeps nor
         * parks the account the user already left.
         */
        private val lock = Any()
        private var signedOut = 0

        /** True while a sign-in is under way. */
        public val running: StateFlow<Boolean> = busy.asStateFlow()

        /** A completed sign-in no one claimed yet. */
        public val unclaimed: StateFlow<TesseraSignIn?> = parked.asStateFlow()

        /** The host claims the parked completion once it is alive again. */
        public fun claim(): TesseraSignIn? {
            // Takes and clears in one step, so concurrent claimers never both receive the same
            // sign-in.
            while (true) {
                val current = parked.value
                if (parked.compareAndSet(current, null)) return current
            }
        }

        /**
         * Signs out: drops the parked sign-in and runs [clear] atomically, or a late
         * finish parks the account the user already left.
         */
        public fun forget(clear: () -> Unit) {
            synchronized(lock) {
                signedOut++
                parked.value = null
                clear()
            }
        }

        /**
         * Drives the ceremony to completion. Returns null when the credential is not
         * covered and the consumer's browser flow is opened instead. Real failures throw.
         */
        public suspend fun run(
            intent: TesseraIntent,
            handle: String?,
            inviteCode: String?,
            /** Opens the consumer's own browser flow when the passkey path cannot sign in. */
            browser: suspend (TesseraIntent) -> Unit,
            ask: suspend (publicKey: String) -> String,
        ): TesseraSignIn? {
            if (!busy.compareAndSet(false, true)) {
                throw TesseraLoginException("state", "a sign-in with a passkey is already under way")
            }
            // Snapshot of the sign-out count; the finish compares against it to spot a forget that
            // ran in between.
            val born = synchronized(lock) { signedOut }
            // Set once the caller stopped waiting; from then on a finish parks its result.
            var hostLeft = false
            // The finish handed back while the caller still waited, parked if it leaves.
            var finished: TesseraSignIn? = null
            // sheetTimeoutMs bounds how long the consumer's [ask] may take to answer.
            val answer: suspend (String) -> String = { publicKey: String ->
                try {
                    withTimeout(sheetTimeoutMs) { ask(publicKey) }
                } catch (t: TimeoutCancellationException) {
                    // A timeout is a CancellationException, so it is rethrown as a login error;
                    // otherwise await would mistake it for the caller leaving.
                    throw TesseraLoginException("passkey", "the passkey sheet did not answer")
                }
            }
            val completing =
                scope.async {
                    try {
                        val result =
                            way(intent, handle, inviteCode, answer)
                        val finishing =
                            if (intent != TesseraIntent.CREATE) {
                                result
                            } else {
                                // A CREATE always reports a new account, whatever the way
                                // returned.
                                result.copy(isNew = true)
                            }
                        // Always decide under the lock, so a concurrent [forget] cannot
                        // slip in between the check and the write.
                        synchronized(lock) {
                            // A forget since start means the account is dropped: neither kept nor
                            // parked.
                            if (signedOut != born) {
                                throw TesseraLoginException("state", "signed out while the sign-in was under way")
                            }
                            keep(finishing)
                            // Whichever side takes the lock second sees the other's mark: a late
                            // finish parks directly, an early one leaves its result for the
                            // cancellation handler.
                            if (hostLeft) parked.value = finishing else finished = finishing
                        }
                        finishing
                    } catch (fallback: Fallback) {
                        // Not covered: open the consumer's browser flow, unless the caller
                        // already left.
                        if (synchronized(lock) { hostLeft }) return@async null
                        // The fallback's own intent, when set, takes precedence over the requested
                        // one.
                        browser(fallback.intent ?: intent)
                        null
                    } finally {
                        // Cleared by the detached work itself, so a new run stays refused until
                        // this one really ends, even after the caller cancelled.
                        busy.value = false
                    }
                }
            return try {
                completing.await()
            } catch (t: CancellationException) {
                // The caller stopped waiting: park a sign-in that already finished, unless
                // the user signed out meanwhile.
                synchronized(lock) {
                    hostLeft = true
                    // Non-null only when the finish took the lock before the caller left.
                    finished?.let {
                        if (signedOut == born) {
                            parked.value = it
                        }
                    }
                }
                // Cancellation must still reach the caller after parking.
                throw t
            } catch (t: TesseraLoginException) {
                throw t
            } catch (t: Exception) {
                // Only the exception's class name is surfaced, never its message.
                throw TesseraLoginException("passkey", "the sign-in failed: ${t.javaClass.simpleName}")
            }
        }
    }
