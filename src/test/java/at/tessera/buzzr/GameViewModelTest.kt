/*
 * Robolectric tests that drive GameViewModel as a ViewModelProvider hands it to a bare
 * ComponentActivity, checking game state after each step. setUp calls previewsLast30Seconds before
 * building the activity, then setListens(false) on the new model. The game changes asynchronously,
 * so the helpers wait on the main looper with awaitMain until the expected state appears, and
 * passMain lets queued main-thread work run between steps. Every test starts a game through
 * startGame before reading game.
 */
package at.tessera.buzzr

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The game through the model as MainActivity makes it, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private lateinit var vm: GameViewModel
    /**
     * The !! throws until a game exists, which is why each test calls startGame first.
     */
    private val game: GameState get() = vm.game.value!!

    @Before
    fun setUp() {
        previewsLast30Seconds()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[GameViewModel::class.java]
        vm.setListens(false)
    }

    private fun startGame(target: Int = 5) {
        vm.addPlayer("Ann")
        vm.addPlayer("Ben")
        vm.setTarget(target)
        vm.startGame()
        // startGame does not return a ready game; this waits until the model has published one.
        awaitMain { vm.game.value != null }
    }

    private fun buzz(playerId: Int) {
        vm.pressBuzzer(playerId)
        // Waiting for BUZZED makes the following judge and assertions see the buzz, not the state
        // before it.
        awaitMain { game.phase == Phase.BUZZED }
    }

    @Test
    fun startsAGameOfTwoPlayersWithATarget() {
        startGame()
        assertEquals(listOf("Ann", "Ben"), game.players.map { it.name })
        assertEquals(5, game.target)
        assertEquals(Phase.READY, game.phase)
        // The round is dealt at least as many songs as the target of 5.
        assertTrue(game.round.challenges.size >= 5)
        assertTrue(vm.setup.value.error == null && !vm.setup.value.isLoading)
    }

    @Test
    fun anOnScreenBuzzJudgedRightScoresAndTheGameGoesOnAfterTheReveal() {
        startGame()
        vm.start()
        buzz(1)
        assertEquals(1, game.buzzedPlayerId)
        vm.judge(true)
        assertEquals(Phase.REVEALED, game.phase)
        assertEquals(1, game.player(1).score)
        passMain(12)
        // After a right answer the reveal stays put however long main runs; only pass moves to the
        // next song.
        assertEquals(Phase.REVEALED, game.phase)
        vm.pass()
        passMain(12)
        assertEquals(1, game.challengeIndex)
        assertEquals(Phase.OPEN, game.phase)
        assertEquals(1, game.played.single().solvedBy)
    }

    @Test
    fun judgedWrongTheRoundGoesOnWithoutThatPlayer() {
        startGame()
        vm.start()
        buzz(0)
        vm.judge(false)
        assertEquals(Phase.OPEN, game.phase)
        assertEquals(setOf(0), game.lockedOut)
        assertEquals(0, game.player(0).score)
        // Player 0 is locked out, so this buzz is ignored and the phase stays OPEN, while player 1
        // can still buzz.
        vm.pressBuzzer(0)
        passMain(1)
        assertEquals(Phase.OPEN, game.phase)
        buzz(1)
    }

    @Test
    fun revealShowsTheSolutionAndPassGoesOn() {
        startGame()
        vm.start()
        vm.reveal()
        assertEquals(Phase.REVEALED, game.phase)
        assertNull(game.solvedBy)
        vm.pass()
        passMain(8)
        assertEquals(1, game.challengeIndex)
    }

    @Test
    fun theGameEndsAtTheTarget() {
        // With target 1, the first right answer reaches it, so passing ends the game instead of
        // opening song two.
        startGame(target = 1)
        vm.start()
        buzz(0)
        vm.judge(true)
        vm.pass()
        passMain(12)
        assertEquals(Phase.GAME_END, game.phase)
        assertEquals("Ann", game.leaders.single().name)
    }

    @Test
    fun aSongThatEndsOpenGetsALastChanceCountdown() {
        startGame()
        vm.start()
        // 31 is one past the 30 seconds set in setUp, so the song has ended unsolved and a
        // five-step countdown is showing.
        passMain(31)
        assertEquals(5, vm.countdown.value)
        passMain(5)
        assertNull(vm.countdown.value)
        assertEquals(Phase.REVEALED, game.phase)
        // Unlike a judged reveal, this one moves on by itself without pass.
        passMain(8)
        assertEquals(1, game.challengeIndex)
    }

    @Test
    fun songsAreRefilledWhenFewAreLeft() {
        vm.setCareer(false)
        startGame(target = 1)
        val dealt = game.round.challenges.size
        vm.start()
        // Passes while three or more songs remain after the current one; with 5 dealt it passes at
        // index 0 (4 left) and 1 (3 left), and stops at 2.
        while (game.round.challenges.lastIndex - game.challengeIndex >= 3) {
            val at = game.challengeIndex
            vm.pass()
            passMain(8)
            assertEquals(at + 1, game.challengeIndex)
        }
        awaitMain { game.round.challenges.size > dealt }
        val titles = game.round.challenges.map { it.solution }
        // The refill adds no song whose solution is already in the round.
        assertEquals(titles.distinct(), titles)
    }
}
