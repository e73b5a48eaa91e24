/*
 * Plays the practice round twice from the setup screen, first overruling the miss on the second
 * song and then leaving it. Each pass buzzes with player 0, taps the verdict and "Weiter" for both
 * songs, then waits for the END line and the start button. It checks that no game is left behind.
 */
package at.tessera.buzzr.ui

import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Buzzr
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The practice round from the setup screen, through both songs, to its closing line and back. */
@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    @Test
    fun thePracticeEndsWhetherItsMissIsOverruledOrNot() {
        val activity = startToSetup()
        val vm = ViewModelProvider(activity)[GameViewModel::class.java]
        val closing = Buzzr().practice(Practice.Spot.END.ordinal).line
        activity.tap("Antworten anhören")
        for (overruled in listOf(true, false)) {
            // The second pass starts from a screen that has just come back, so it waits until
            // loading is over.
            awaitMain { "Proberunde" in activity.texts() && !vm.setup.value.isLoading }
            activity.tap("Proberunde")
            for ((song, verdict) in listOf(0 to "Richtig", 1 to "Falsch")) {
                // Buzzing only works on the expected song once it is OPEN, so the test waits for
                // both.
                awaitMain(40) { vm.game.value?.let { it.challengeIndex == song && it.phase == Phase.OPEN } == true }
                // The on-screen buzzer.
                vm.pressBuzzer(0)
                awaitMain { verdict in activity.texts() }
                activity.tap(verdict)
                awaitMain { "Weiter" in activity.texts() }
                if (overruled && song == 1) {
                    // Song 0 was judged right, so overruling song 1's miss raises player 0 from 1
                    // to 2.
                    activity.tap("Du ✓")
                    awaitMain { vm.game.value!!.player(0).score == 2 }
                }
                activity.tap("Weiter")
            }
            awaitMain(40) { vm.says.value?.line == closing }
            awaitMain { "Spiel starten" in activity.texts() }
            // After the closing line the model holds no game, so a real game can start.
            assertEquals(null, vm.game.value)
        }
    }
}
