package at.tessera.buzzr.ui

import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starting a game from the setup screen shows the game screen. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @Test
    fun startingAGameFromTheSetupShowsTheGameScreen() {
        val activity = startToSetup(null, "Ann", "Ben")
        activity.tap("Antworten anhören")
        awaitMain { "Spiel starten" in activity.texts() }
        activity.tap("Spiel starten")
        awaitMain { "Los" in activity.texts() }
        activity.tap("Los")
        awaitMain { "Überspringen" in activity.texts() && "Ann" in activity.texts() }
        assertTrue(ViewModelProvider(activity)[GameViewModel::class.java].game.value != null)
    }
}
