/*
 * Checks TesseraLogin's browser sign-in against the server at Servers.tessera. openPage starts a
 * login from a new Activity and reads the URL it launched. redirectAfter fetches that page with a
 * handle and reads the redirect without following it, and finish takes the link that comes back.
 * The tests cover an account that outlives its instance, sign-out, a tampered state, handle
 * checks, and Oidc.claimProblem run on hand-made claims.
 */
package at.tessera.sdk.login

import android.app.Activity
import android.net.Uri
import at.tessera.buzzr.net.Servers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-in against the sign-in stand-in of stubs/ (started by stubs/run). */
@RunWith(RobolectricTestRunner::class)
class TesseraLoginTest {
    private val config = TesseraConfig("buzzr", "https://quizhost.example/signed-in", Servers.tessera, Servers.tessera)

    /** What the sign-in page sends the browser back to once [handle] is typed in. */
    private fun redirectAfter(page: String, handle: String): Uri {
        // The page URL already has a query, so the handle is appended with "&".
        val connection = URL("$page&handle=$handle").openConnection() as HttpURLConnection
        // Redirects stay off so the Location header holds the link meant for the app instead of
        // being fetched.
        connection.instanceFollowRedirects = false
        return Uri.parse(connection.getHeaderField("Location"))
    }

    /** Opens the sign-in page as [login] does, from a fresh activity. */
    private fun openPage(login: TesseraLogin): Pair<Activity, String> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        login.start(activity)
        // nextStartedActivity takes the intent off the queue, so each call reads the one this
        // start launched.
        return activity to shadowOf(activity).nextStartedActivity.data.toString()
    }

    @Test
    fun signsInThroughTheBrowserAndOut() = runBlocking {
        val login = TesseraLogin(RuntimeEnvironment.getApplication(), config)
        val (activity, page) = openPage(login)
        val back = redirectAfter(page, "anna.tessera.at")
        assertTrue(login.handles(back))

        val signIn = login.finish(back)
        assertTrue(signIn.account.sub.startsWith("did:"))
        assertEquals(signIn.account, login.account.value)
        assertEquals("anna.tessera.at", login.account.value?.handle)
        // A new TesseraLogin on the same application sees the account, so finish stores it beyond
        // the instance.
        assertEquals(signIn.account, TesseraLogin(RuntimeEnvironment.getApplication(), config).account.value)

        login.signOut()
        assertNull(login.account.value)
        // Sign-out clears the stored account as well, not just this instance's value.
        assertNull(TesseraLogin(RuntimeEnvironment.getApplication(), config).account.value)
        login.start(activity)
        // After sign-out, the next start asks for a fresh login with prompt=login.
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("prompt=login"))
    }

    @Test
    fun aRedirectOfAnotherSignInIsRefused() = runBlocking {
        val login = TesseraLogin(RuntimeEnvironment.getApplication(), config)
        val (_, page) = openPage(login)
        // Putting "x" in front of the state value breaks the match with the started login.
        val forged = Uri.parse(redirectAfter(page, "bob.tessera.at").toString().replace("state=", "state=x"))
        // If finish succeeded, exceptionOrNull gives null and the non-null cast throws, so the
        // test fails.
        val refused = runCatching { login.finish(forged) }.exceptionOrNull() as TesseraLoginException
        assertEquals("state", refused.code)
        assertNull(login.account.value)
    }

    @Test
    fun handleCheckTellsFreeTakenReservedAndInvalid() = runBlocking {
        val login = TesseraLogin(RuntimeEnvironment.getApplication(), config)
        assertEquals(TesseraHandle.AVAILABLE, login.handleState("nobody-yet.tessera.at"))
        assertEquals(TesseraHandle.RESERVED, login.handleState("admin.tessera.at"))
        assertEquals(TesseraHandle.INVALID, login.handleState("Not A Name.tessera.at"))
        // Signing in as cleo takes the handle, so checking it again gives TAKEN.
        login.finish(redirectAfter(openPage(login).second, "cleo.tessera.at"))
        assertEquals(TesseraHandle.TAKEN, login.handleState("cleo.tessera.at"))
    }

    @Test
    fun idTokenChecksRejectWrongNonceIssuerAudienceAndExpiry() {
        // A fixed now keeps the expiry checks apart from the real clock.
        val now = 1_800_000_000L
        val good = JSONObject().put("iss", "https://issuer.test").put("aud", "buzzr").put("exp", now + 10)
            .put("nonce", "n1").put("sub", "did:stub:1")
        fun problem(claims: JSONObject) = Oidc.claimProblem(claims, "https://issuer.test", "buzzr", "n1", now)
        assertNull(problem(good))
        // Each case copies good through its string form and changes one claim, so good stays valid
        // for the next case.
        assertEquals("nonce", problem(JSONObject(good.toString()).put("nonce", "n2")))
        assertEquals("iss", problem(JSONObject(good.toString()).put("iss", "https://other.test")))
        assertEquals("aud", problem(JSONObject(good.toString()).put("aud", "someone-else")))
        // An aud array passes when it contains the client id.
        assertNull(problem(JSONObject(good.toString()).put("aud", org.json.JSONArray().put("x").put("buzzr"))))
        // An exp 61 seconds before now is rejected.
        assertEquals("exp", problem(JSONObject(good.toString()).put("exp", now - 61)))
        assertEquals("sub", problem(JSONObject(good.toString()).put("sub", "user-1")))
    }
}
