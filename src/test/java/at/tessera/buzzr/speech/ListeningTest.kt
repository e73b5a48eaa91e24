/*
 * Runs GameViewModel inside a Robolectric ComponentActivity, with a fresh activity and model built
 * before each test. One test feeds every AudioRecord read from a synthetic tone, buzzes, and polls
 * the listening state until it fails or finishes, noting each state class that went by. The other
 * turns listening off, plays a practice round and collects the host's spoken lines in order. Both
 * tests move only by polling with awaitMain and passMain between calls to the model.
 */
package at.tessera.buzzr.speech

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.Listening
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.host.Practice
import at.tessera.buzzr.passMain
import at.tessera.buzzr.previewsLast30Seconds
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** Spoken answers and the practice round, through the model, with the speech engine's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    private lateinit var vm: GameViewModel

    @Before
    fun setUp() {
        previewsLast30Seconds()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // ViewModelProvider scopes the model to this activity's store, so each test starts from a
        // new model.
        vm = ViewModelProvider(activity)[GameViewModel::class.java]
    }

    @Test
    fun aBuzzWithListeningOnRunsToAVerdict() {
        // The microphone hears one second of a voice-like tone, then silence.
        var heard = 0
        // setSource decides what every shadow AudioRecord read hands back, so the recording hears
        // only this signal.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) {
                    // The counter runs across reads, so the first 16000 samples carry the tone and
                    // all later ones are zero. At sample 1 the value is 8000 * sin(0.12), about
                    // 957, and the amplitude stays inside the Short range.
                    audio[offset + i] = if (heard++ < 16_000) (8000 * sin(heard * 0.12)).toInt().toShort() else 0
                }
                // Reporting the full size means every read comes back filled.
                return size
            }
        })
        vm.addPlayer("Ann")
        vm.addPlayer("Ben")
        vm.startGame()
        // startGame does not set the game at once, so start waits for it to appear.
        awaitMain { vm.game.value != null }
        vm.start()
        vm.pressBuzzer(0)
        val seen = mutableSetOf<Any>()
        awaitMain(40) {
            // States are only seen at each poll, so the set gathers their classes and collapses
            // repeats.
            vm.listening.value?.let { seen += it::class }
            vm.listening.value is Listening.Failed || vm.listening.value is Listening.Done
        }
        assertTrue("$seen ${vm.listening.value}", seen.containsAll(listOf(Listening.Recording::class, Listening.Transcribing::class)))
        // Nothing the check can use was heard, so the host gives the verdict.
        assertEquals(Phase.BUZZED, vm.game.value!!.phase)
        vm.judge(true)
        assertEquals(1, vm.game.value!!.player(0).score)
    }

    @Test
    fun thePracticeRoundSpeaksItsStepsInOrder() {
        vm.setListens(false)
        vm.startPractice()
        val said = mutableListOf<String>()
        // A line is added only when it differs from the last one added, so a line seen over
        // several polls counts once.
        fun listen() = vm.says.value?.line?.let { if (said.lastOrNull() != it) said += it }
        awaitMain { listen(); vm.game.value?.phase == Phase.OPEN }
        passMain(2)
        listen()
        vm.pressBuzzer(0)
        awaitMain { listen(); vm.game.value?.phase == Phase.BUZZED }
        passMain(3)
        listen()
        vm.judge(true)
        repeat(6) { passMain(1); listen() }
        val steps = Practice.Spot.entries.map { at.tessera.buzzr.host.Buzzr().practice(it.ordinal).line }
        // Lines that are not practice steps are dropped. Each kept line becomes its step index, so
        // the assertion checks both which steps were said and their order.
        val spoken = said.filter { it in steps }.map { steps.indexOf(it) }
        assertEquals(listOf(Practice.Spot.SONG, Practice.Spot.ANSWER, Practice.Spot.ARTISTS, Practice.Spot.SOLUTION).map { it.ordinal }, spoken)
    }
}
