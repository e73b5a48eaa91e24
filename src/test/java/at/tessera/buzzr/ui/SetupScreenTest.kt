package at.tessera.buzzr.ui

import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts, the intro ends and the setup screen shows its players. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @Test
    fun afterTheIntroTheSetupShowsItsPlayers() {
        val activity = startToSetup()
        val vm = ViewModelProvider(activity)[GameViewModel::class.java]
        vm.addPlayer("Ann")
        vm.addPlayer("Ben")
        awaitMain { activity.texts().containsAll(listOf("Ann", "Ben")) }
        assertFalse("Tipp auf den Buzzer" in activity.texts())
    }
}
