package at.tessera.buzzr.room

import java.net.URLDecoder

/** A member's own line: the words they recorded and the spoken
 *  clip. Not a data class: the clip is a plain array. */
class OwnLine(val text: String, val clip: ByteArray) {
    companion object {
        /** Longest own line accepted:
         *  160 characters. */
        const val MAX_CHARS = 160

        /** Decodes the own-line header as UTF-8, keeping `+`
         *  literal, and trims it. The text is accepted when it has
         *  one to [MAX_CHARS] characters, each a letter, a
         *  non-spacing mark, or one of ` .,'’!?-`, and at least one
         *  letter. `null` when the header is absent, garbled or
         *  rejected. */
        fun textOf(header: String?): String? {
            val raw = header ?: return null
            // A malformed % escape makes decode throw; that case returns null.
            val s = runCatching {
                // URLDecoder turns a bare + into a space. Escaping it first keeps "a+b" as "a+b".
                URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
            }.getOrNull()?.trim() ?: return null
            // The length is counted in UTF-16 chars after trimming.
            if (s.isEmpty() || s.length > MAX_CHARS) return null
            fun ok(c: Char) = c.isLetter() || Character.getType(c) == Character.NON_SPACING_MARK.toInt()
                || c in " .,\'’!?-"
            // Text made only of spaces and punctuation, such as "...", has no letter and is
            // rejected.
            return if (s.all(::ok) && s.any { it.isLetter() }) s else null
        }
    }
}
