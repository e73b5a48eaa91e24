package at.tessera.buzzr

import android.os.SystemClock

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.speech.AnswerCheck

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Records an answer once Buzzr has finished explaining, transcribes it and judges it. */
suspend fun GameViewModel.startListening(explains: Job?, song: Challenge.Song) {
    try {
        explains?.join()
        delay(410L)
        _listening.value = Listening.Recording

        val input = recorder.record()
        // Kept even when empty.
        lastSamples = input
        if (input.isEmpty()) {
            // nothing was said into the phone
            _listening.value = Listening.Done(AnswerCheck.check("", song))
            rejectAnswer()
            return
        }

        _listening.value = Listening.Transcribing
        val recorded = SystemClock.elapsedRealtime()
        // True about one turn in three.
        if (Random.nextInt(3) == 0) comment(buzzr.thinks()) // don't say something every single turn
        val model = loadWhisper().await()
        loaded = model
        val heard = withContext(Dispatchers.Default) { startListeningHeard(song, model, input) }

        // Buzzr thinks for at least 1.5 s, however fast the transcription was.
        val thinking = SystemClock.elapsedRealtime() - recorded
        // For example, 600 ms of transcription waits another 900 ms, and 2000 ms waits none.
        delay((1500L - thinking).coerceAtLeast(0))
        // Wait until Buzzr is no longer speaking.
        voice.speaking.first { !it }

        _listening.value = Listening.Done(heard)
        if (heard.right) acceptAnswer(heard) else rejectAnswer(heard)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A cancelled load is forgotten.
        if (whisper?.isCancelled == true) whisper = null
        _listening.value = Listening.Failed(e.message ?: "Mithören ist fehlgeschlagen.")
    }
}
