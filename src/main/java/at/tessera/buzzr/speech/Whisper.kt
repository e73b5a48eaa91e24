package at.tessera.buzzr.speech

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.math.sqrt

/**
 * Offline speech-to-text via the native `buzzr_speech` library. One
 * recording in, one transcript out. Calls are serialized on the instance.
 */
class Whisper private constructor(private var handle: Long) : AutoCloseable {

    /**
     * @param samples 16 kHz mono PCM floats in [-1, 1].
     * @param prompt Short text to bias the decoder toward.
     */
    fun transcribe(
        samples: FloatArray,
        language: String = "de",
        prompt: String = "",
    ): String {
        // Holding the lock keeps close() from freeing the handle while a decode is running.
        synchronized(this) {
            check(handle != 0L) { "Whisper is closed" }
            // Recordings without sound are not decoded at all.
            if (!hasSound(samples)) return ""
            // Short clips are zero-padded to MIN_SAMPLES.
            val audio = if (samples.size < MIN_SAMPLES) samples.copyOf(MIN_SAMPLES) else samples
            // Encoder context sized to the clip (~50 frames/s), kept within
            // 256..1500 plus a margin, and capped at 1500.
            val audioCtx = (((audio.size / 16_000f * 50f).toInt()).coerceIn(256, 1500) + 64)
                .coerceAtMost(1500)
            // Example: 1.2 s is 60 frames, raised to 256, plus 64 gives 320. 30 s gives 1500,
            // which plus 64 is capped back to 1500.
            val bytes = nativeTranscribe(handle, audio, language, prompt, THREADS, audioCtx)
                ?: throw IOException("Die Spracherkennung ist fehlgeschlagen.")
            // A null result from the native call throws; otherwise the text may still be empty
            // after trimming.
            return String(bytes, Charsets.UTF_8).trim()
        }
    }

    override fun close() {
        synchronized(this) {
            nativeFree(handle)
            // The zeroed handle makes any later transcribe() fail the check.
            handle = 0
        }
    }

    private external fun nativeInit(modelPath: String): Long
    private external fun nativeTranscribe(
        handle: Long,
        samples: FloatArray,
        language: String,
        prompt: String,
        threads: Int,
        audioCtx: Int,
    ): ByteArray?

    private external fun nativeFree(handle: Long)

    companion object {
        init {
            // Runs once, on first use of the companion, before any external call can be made.
            System.loadLibrary("buzzr_speech")
        }

        const val SAMPLE_RATE = 16_000
        // 19,200 / 16,000 = 1.2 s.
        private const val MIN_SAMPLES = 19_200 // 1.2 s

        private const val THREADS = 4

        // RMS over a 100 ms frame that counts as sound.
        private const val SOUND_LEVEL = 0.01
        private const val MODEL_ASSET = "models/ggml-small-q5_1.bin"

        /** Loads the shipped model, copying it out of the APK when missing or changed. */
        fun load(context: Context): Whisper {
            val target = File(context.filesDir, MODEL_ASSET.substringAfterLast('/'))
            // The only change check is size, so a different model of the same size is not copied
            // again.
            val assetSize = context.assets.openFd(MODEL_ASSET).use { it.length }
            if (!target.exists() || target.length() != assetSize) {
                // Copying to ".part" and renaming means the target path never holds a half-written
                // model.
                val partial = File(target.path + ".part")
                context.assets.open(MODEL_ASSET).use { input ->
                    partial.outputStream().use { input.copyTo(it) }
                }
                if (!partial.renameTo(target)) {
                    throw IOException("Sprachmodell konnte nicht abgelegt werden.")
                }
            }
            return fromFile(target)
        }

        /** Loads a model file from disk. */
        @Throws(IOException::class)
        fun fromFile(file: File): Whisper =
            Whisper(Whisper(0).nativeInit(file.absolutePath))
                .takeIf { it.handle != 0L }
                ?: throw IOException("Sprachmodell konnte nicht geladen werden.")

        /** Per-frame RMS over 100 ms — catches quiet speech a whole-clip average buries. */
        fun hasSound(samples: FloatArray): Boolean {
            // 1,600 samples per frame. A tail shorter than a frame is never checked, so a clip
            // under 100 ms always counts as silent.
            val frame = SAMPLE_RATE / 10
            var i = 0
            while (i + frame <= samples.size) {
                var energy = 0.0
                for (j in i until i + frame) energy += samples[j] * samples[j]
                // RMS above 0.01 means a summed energy above 0.16 over the 1,600 samples.
                if (sqrt(energy / frame) > SOUND_LEVEL) return true
                i += frame
            }
            return false
        }
    }
}
