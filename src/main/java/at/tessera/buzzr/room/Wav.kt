/*
 * Builds a 44-byte little-endian RIFF header, then writes each float sample clamped and scaled to
 * 16 bits.
 */
package at.tessera.buzzr.room

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Wav {
    /** Float PCM in [-1,1] as a 16-bit mono WAV blob. */
    fun encode(samples: FloatArray, sampleRate: Int): ByteArray {
        val dataBytes = samples.size * 2
        // Each sample takes two bytes, so 1000 samples make a 2044-byte buffer.
        val out = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + dataBytes)
        out.put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1)                 // PCM, mono
            .putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(dataBytes)
        for (s in samples) {
            // Clamping first keeps 1.5 from overflowing: it becomes 32767, and -1 becomes -32767.
            out.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        }
        return out.array()
    }
}
