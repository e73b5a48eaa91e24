package at.tessera.buzzr.host

import java.io.File

/**
 * **Recorded names**, kept as Ogg files in [dir].
 *
 * **Filed by hash, not with the name:** each file is named after the hex
 * of the trimmed name's UTF-8 bytes (see [fileOf]).
 *
 * **Checked by content:** a clip is only kept when it starts with the Ogg
 * magic bytes and is no larger than [MAX_BYTES].
 */
class NameClips(private val dir: File) {

    /**
     * File [bytes] as this name's clip, if they look like an Ogg file of an
     * allowed size. Written to a part file first, then renamed into place.
     */
    fun keep(name: String, bytes: ByteArray): Boolean {
        // Needs 4 to 131072 bytes starting with "OggS". The size check runs first, so a shorter
        // array is rejected before copyOf could pad it with zeros.
        val ogg = bytes.size in MAGIC.size..MAX_BYTES && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)
        if (!ogg) return false
        dir.mkdirs()
        // Written beside the final name first, so a half-written clip never sits under it.
        val filed = File(dir, "${fileOf(name)}.part")
        filed.writeBytes(bytes)
        return filed.renameTo(File(dir, fileOf(name)))
    }

    fun file(name: String): File = File(dir, fileOf(name))

    /** The name loses its clip. */
    fun drop(name: String) {
        File(dir, fileOf(name)).delete()
    }

    fun clear() {
        // A missing folder lists as null, and then nothing happens.
        dir.listFiles()?.forEach { it.delete() }
    }

    companion object {
        const val DIR = "buzzr-names"

        // The largest clip kept.
        const val MAX_BYTES = 128 * 1024

        private val MAGIC = "OggS".toByteArray(Charsets.US_ASCII)

        /**
         * The file name for [name]: the hex of its trimmed UTF-8 bytes,
         * with ".ogg" appended.
         */
        fun fileOf(name: String): String {
            val raw = name.trim().toByteArray(Charsets.UTF_8)
            return buildString {
                // Each byte becomes two lowercase hex digits: "Anna" gives "416e6e61.ogg".
                raw.forEach { append("%02x".format(it)) }
                append(".ogg")
            }
        }
    }
}
