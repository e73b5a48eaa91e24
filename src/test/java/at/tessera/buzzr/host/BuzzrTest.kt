/*
 * Plays a short scripted game through GameEngine and, at each transition, asks Buzzr which Moment
 * it marks and what the host says then. Every line must match its moment's mood and have no {name}
 * left in it. Random(7) is seeded, so the choice of lines repeats from run to run. Afterwards the
 * test checks that every Moment has lines and that the practice has one line per Practice.Spot.
 */
package at.tessera.buzzr.host

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Player
import at.tessera.buzzr.game.Round
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Buzzr's lines from buzzr-lines.tsv, for the moments a game passes through. */
class BuzzrTest {
    @Test
    fun theHostHasALineForEachMomentOfAGame() {
        val buzzr = Buzzr(Random(7))
        val songs = (1..8).map { Challenge.Song("Song $it", "Artist $it", "p/$it") }
        // Three players and one eight-song round; target 3 lets Ben's third right answer end the
        // game.
        var state = GameState(listOf(Player(0, "Ann"), Player(1, "Ben"), Player(2, "Cid")), listOf(Round("R", songs)), target = 3)
        val said = mutableListOf<Pair<Moment, String>>()
        // Each argument is worked out from the current state before step runs, and step then makes
        // it the new state. react is called only when momentFor finds a moment, and it must then
        // return a line.
        fun step(next: GameState) {
            Buzzr.momentFor(state, next)?.let { moment ->
                val says = buzzr.react(state, next)!!
                assertEquals(moment.first.mood, says.mood)
                assertTrue(says.line.isNotBlank() && "{name}" !in says.line)
                said += moment.first to says.line
            }
            state = next
        }
        // No previous state at the start, so react(null, ...) gives the welcome.
        said += Moment.WELCOME to buzzr.react(null, state)!!.line
        step(GameEngine.start(state))
        step(GameEngine.buzz(state, 0)); step(GameEngine.judge(state, true))          // RIGHT
        step(GameEngine.next(state)); step(GameEngine.start(state))                     // NEXT_SONG
        step(GameEngine.buzz(state, 1)); step(GameEngine.judge(state, false))         // WRONG
        step(GameEngine.reveal(state))                                                  // NOBODY
        step(GameEngine.next(state)); step(GameEngine.start(state))
        step(GameEngine.buzz(state, 1)); step(GameEngine.judge(state, true))          // RIGHT
        step(GameEngine.next(state)); step(GameEngine.start(state))
        // Ann 1 and Ben 1 after song three; Ben's right answer here puts him on 2, ahead of Ann,
        // so the moment is TAKES_LEAD and not RIGHT.
        step(GameEngine.buzz(state, 1)); step(GameEngine.judge(state, true))          // TAKES_LEAD
        // Opening song five of eight, the halfway point, is HALFTIME instead of NEXT_SONG.
        step(GameEngine.next(state)); step(GameEngine.start(state))                     // HALFTIME
        step(GameEngine.buzz(state, 1)); step(GameEngine.judge(state, true))
        // Ben reaches 3, the target, so stepping on gives WINNER, and that line names him.
        step(GameEngine.next(state))                                                    // WINNER
        assertEquals(
            listOf(Moment.WELCOME, Moment.RIGHT, Moment.NEXT_SONG, Moment.WRONG, Moment.NOBODY, Moment.NEXT_SONG,
                Moment.RIGHT, Moment.NEXT_SONG, Moment.TAKES_LEAD, Moment.HALFTIME, Moment.RIGHT, Moment.WINNER),
            said.map { it.first },
        )
        assertTrue(said.last().second.contains("Ben"))
        // Every moment the host speaks about has lines, and the practice has one per step.
        Moment.entries.forEach { assertTrue(it.name, Buzzr.LINES.getValue(it).isNotEmpty()) }
        assertEquals(Practice.Spot.entries.size, Buzzr.LINES.getValue(Moment.PRACTICE).size)
        assertTrue(buzzr.thinks().line.isNotBlank())
    }
}
