/*
 * Opens the app at setup with a room link whose code is "nope", then waits for the notice to show
 * and, after tapping OK, to leave the screen.
 */
package at.tessera.buzzr.ui

import android.content.Intent
import android.net.Uri
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A notice shows in the snackbar and OK dismisses it. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    @Test
    fun aNoticeShowsAndOkDismissesIt() {
        val activity = startToSetup(Intent(Intent.ACTION_VIEW, Uri.parse("buzzr://room?code=nope")))
        awaitMain { "Dieser Link öffnet keinen Raum." in activity.texts() }
        activity.tap("OK")
        // This waits instead of asserting at once, so the dismissal has time to reach the screen.
        awaitMain { "Dieser Link öffnet keinen Raum." !in activity.texts() }
    }
}
