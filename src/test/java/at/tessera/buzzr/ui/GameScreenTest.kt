package at.tessera.buzzr.ui

import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.game.Tempo
import at.tessera.buzzr.joinRoom
import at.tessera.buzzr.startToSetup
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starting a game from the setup screen shows the game screen; a ranked guest of the room solves
 * the first song, and the reveal shows how fast and where the take stands.
 */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @Test
    fun aGameFromTheSetupRevealsTheTempoAndStandingOfASolvedSong() {
        val activity = startToSetup(null, "Ann", "Ben")
        val vm = ViewModelProvider(activity)[GameViewModel::class.java]
        joinRoom(vm.setup.value.room!!, "Cleo")
        awaitMain(30) { "Cleo" in activity.texts() }
        activity.tap("Antworten anhören")
        awaitMain { "Spiel starten" in activity.texts() }
        activity.tap("Spiel starten")
        awaitMain { "Los" in activity.texts() }
        activity.tap("Los")
        awaitMain { "Überspringen" in activity.texts() && "Ann" in activity.texts() }
        vm.pressBuzzer(vm.game.value!!.players.single { it.name == "Cleo" }.id)
        awaitMain { "Richtig" in activity.texts() }
        activity.tap("Richtig")
        val millis = vm.buzzes.value.single().atMillis
        val tempo = Tempo.of(millis)
        awaitMain(shown = { activity.texts() }) {
            activity.texts().containsAll(listOf("${tempo.icon} ${tempo.label} · ${seconds(millis)}", "Platz 1 von 1", "Neuer Rekord!"))
        }
    }
}
