package at.tessera.buzzr.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/**
 * Records a spoken answer. Speech is detected by a *relative* surge over the noise floor
 * ([SpeechGate]), not a fixed number. Once words start, recording goes on through pauses of up to
 * 1.5 s; a longer pause, [finish] or the [MAX_SECONDS] cap ends it.
 *
 * Also tracks roughly how long after the start the speaking began.
 */
class AnswerRecorder {

    /** Microphone level, roughly 0..1, for the animated mic button. */
    @Volatile var level: Float = 0f
        private set

    /** How long after the recording started the first word came; null if no words. */
    @Volatile var spokeAfterMillis: Int? = null
        private set

    @Volatile private var stopRequested = false

    /** Stop early; what was recorded so far is kept. */
    fun finish() {
        stopRequested = true
    }

    /**
     * @return the answer (16 kHz mono float PCM, in [-1, 1]) — empty when nobody spoke loudly
     *   enough to count.
     * @throws IllegalStateException if the microphone could not be opened.
     */
    suspend fun record(): FloatArray = withContext(Dispatchers.IO) {
        // Reset on every call, so a finish() made before record() starts has no effect.
        stopRequested = false
        spokeAfterMillis = null
        // At least 16000 bytes, which is 8000 16-bit samples or 0.5 s of mono audio at 16 kHz.
        val bufferBytes = maxOf(
            AudioRecord.getMinBufferSize(Whisper.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            16000,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            Whisper.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferBytes,
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("Das Mikrofon ist nicht verfügbar.")
        }
        // 16000 × 10 = 160000 samples; the loop stops when this is full.
        val capture = FloatArray(Whisper.SAMPLE_RATE * MAX_SECONDS)
        val chunk = ShortArray(320) // 20 ms of audio per read
        val gate = SpeechGate()
        var spokeAt = -1 // position at which the first word was heard
        var position = 0
        var silentFrom = -1
        try {
            recorder.startRecording()
            var rms = 0.0 // energy of the chunk being assembled
            var rmsSamples = 0 // samples already folded into it
            readLoop@ while (position < capture.size && !stopRequested) {
                // Checked once per 20 ms read; a cancellation throws here, and the finally block
                // still releases the recorder.
                coroutineContext.ensureActive()
                val read = recorder.read(chunk, 0, minOf(chunk.size, capture.size - position))
                // A zero or negative result (nothing read, or an error code) ends the loop; the
                // audio captured so far is kept.
                if (read <= 0) break@readLoop
                var bufferSquares = 0.0
                for (i in 0 until read) {
                    // Dividing by 32768 maps -32768..32767 onto [-1, 1).
                    val sample = chunk[i] / 32768f
                    capture[position + i] = sample
                    bufferSquares += sample * sample
                }
                position += read
                level = sqrt(bufferSquares / read).toFloat()
                // The gate weighs 100 ms chunks (1600 samples), not the 20 ms reads — short bumps average out.
                rms += bufferSquares
                rmsSamples += read
                // When the capture is full, the last partial chunk is still weighed.
                if (rmsSamples < 1600 && position < capture.size) continue@readLoop
                val chunkLevel = sqrt(rms / rmsSamples)
                rms = 0.0
                rmsSamples = 0
                if (gate.loud(chunkLevel)) {
                    if (spokeAt < 0) {
                        // Dated back to the start of the loud chunk, e.g. position 8000 gives
                        // (8000 - 1600) × 1000 / 16000 = 400 ms.
                        spokeAfterMillis = (maxOf(position - 1600, 0) * 1000L / Whisper.SAMPLE_RATE).toInt()
                        spokeAt = position
                    }
                    silentFrom = -1
                } else if (spokeAt >= 0 && silentFrom < 0) {
                    // Keeps the start of the current pause; any loud chunk clears it.
                    silentFrom = position
                }
                // Silence before the first word never ends the answer; after it, a long enough pause does.
                if (silentFrom >= 0 && position - silentFrom > PAUSE_TENTHS * 1600) break@readLoop
            }
        } finally {
            level = 0f
            // stop() can throw when recording never started; release() must still run.
            runCatching { recorder.stop() }
            recorder.release()
            // Logs the gate's measurements, so its behaviour can be checked.
            Log.i("buzzr-heard", "voice: floor %.4f, peak %.4f, spoke %s".format(gate.floor, gate.peak, if (spokeAt >= 0) "after $spokeAfterMillis ms" else "no"))
        }
        // Leading silence is kept; only the unused tail of the buffer is dropped.
        if (spokeAt < 0) FloatArray(0) else capture.copyOf(position)
    }

    companion object {
        const val MAX_SECONDS = 10
        private const val PAUSE_TENTHS = 15 // pause, in tenths of a second, that ends an answer
    }
}
