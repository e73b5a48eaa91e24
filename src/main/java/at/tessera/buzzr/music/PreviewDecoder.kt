/*
 * Turns a preview URL into a Fingerprint: fingerprint downloads the stream to a temp file on the
 * IO dispatcher, decode feeds it through a MediaExtractor into a MediaCodec decoder and folds the
 * 16-bit PCM into mono floats, and Fingerprint.of gets those with the sample rate. Temp file,
 * codec and extractor are all released in finally blocks, so a failure or cancellation at any step
 * leaves nothing behind.
 */
package at.tessera.buzzr.music

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.net.URL
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Fingerprints a song preview: downloads it into a temp file, decodes its
 * first audio track to mono samples and builds a [Fingerprint] from them.
 */
object PreviewDecoder {

    /**
     * Wait, in microseconds, for each input or output buffer dequeue; 10,000 µs is 10 ms, so the
     * loop comes round often enough to check cancellation.
     */
    private const val TIMEOUT_MICROS = 10_000L

    /** Download the preview at [url] into a temp file in [cacheDir], fingerprint it and delete the file. */
    suspend fun fingerprint(url: String, cacheDir: File): Fingerprint =
        withContext(Dispatchers.IO) {
            val file = File.createTempFile("preview", ".audio", cacheDir)
            try {
                URL(url).openStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                val (samples, rate) = decode(file.path)
                Fingerprint.of(samples, rate)
            } finally {
                file.delete()
            }
        }

    /**
     * Decode the file at [path] to mono floats plus its sample rate.
     * The decode checks for cancellation every iteration.
     */
    private suspend fun decode(path: String): Pair<FloatArray, Int> {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            // Picks the first track whose MIME type starts with audio/; if there is none, first
            // throws NoSuchElementException, which leaves through the finally block.
            val track = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it)
                    .getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
            }
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
            codec = MediaCodec.createDecoderByType(mime).apply {
                configure(format, null, null, 0)
                start()
            }

            // For 44,100 Hz, 44,100 shl 5 is 1,411,200 floats.
            var out = FloatArray(rate shl 5) // about 32 s of mono samples, grown as needed
            var n = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Throws CancellationException once the caller's coroutine is cancelled, so the
                // finally block frees the codec.
                currentCoroutineContext().ensureActive()
                if (!inputDone) {
                    val inputBuffer = codec.dequeueInputBuffer(TIMEOUT_MICROS)
                    if (inputBuffer >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inputBuffer)!!, 0)
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(
                                inputBuffer, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputBuffer, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputBuffer = codec.dequeueOutputBuffer(info, TIMEOUT_MICROS)
                // The decoder's output rate and channel count can differ from the track format, so
                // later buffers and the returned rate use these; other negative codes, such as a
                // timed-out dequeue, just loop again.
                if (outputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outputBuffer >= 0) {
                    val pcm = codec.getOutputBuffer(outputBuffer)!!
                    pcm.position(info.offset)
                    pcm.limit(info.offset + info.size)
                    val shorts = pcm.order(ByteOrder.nativeOrder()).asShortBuffer()
                    // Each frame of channels interleaved shorts is averaged into one value in [-1,
                    // 1): stereo samples 16384 and 8192 give 24576 / 65536 = 0.375.
                    while (shorts.remaining() >= channels) {
                        var sum = 0
                        repeat(channels) { sum += shorts.get() }
                        // When full, the array doubles, so appends stay amortised constant time.
                        if (n == out.size) out = out.copyOf(n shl 1)
                        out[n++] = sum / (channels * 32768f)
                    }
                    codec.releaseOutputBuffer(outputBuffer, false)
                    // The end-of-stream flag on an output buffer ends decoding; the array is
                    // trimmed to the n samples written.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return out.copyOf(n) to rate
                    }
                }
            }
        } finally {
            // stop runs inside runCatching so the codec and extractor are still released if stop
            // throws.
            runCatching { codec?.stop() }
            codec?.release()
            extractor.release()
        }
    }
}
