/*
 * Starts the app with players Ann and Ben, goes past the intro to setup, and checks which texts
 * the screen shows.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.texts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts, the intro ends and the setup screen shows its players. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @Test
    fun afterTheIntroTheSetupShowsItsPlayers() {
        val activity = startToSetup(null, "Ann", "Ben")
        assertTrue(activity.texts().containsAll(listOf("Ann", "Ben", "Spiel starten")))
        // This text must not be on screen once setup is reached.
        assertFalse("Tipp auf den Buzzer" in activity.texts())
    }
}
