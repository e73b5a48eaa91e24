package at.tessera.buzzr.ui

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.skipToSetup
import at.tessera.buzzr.startApp
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Start" on the first start's choice, while the phone holds no passkey: the browser signs in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun startWithoutAPasskeySignsInThroughTheBrowser() {
        val app = startApp()
        val activity = app.get()
        activity.tap("Start")
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        // The browser's sign-in page, once the handle is typed in, sends it back to the app.
        val page = URL("${shadowOf(activity).nextStartedActivity.data}&handle=erik.tessera.at")
            .openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        val vm = ViewModelProvider(activity)[GameViewModel::class.java]
        awaitMain { vm.account.value?.handle == "erik.tessera.at" }
        activity.skipToSetup()
        assertTrue("Abmelden" in activity.texts())
    }
}
