package at.tessera.buzzr.speech

/**
 * Artists whose written name differs from how it is said or heard, loaded
 * from the `/artists/known.tsv` resource: name, spoken forms and heard forms
 * in tab-separated columns, several forms joined with "|".
 */
object KnownArtists {

    class Known(
        val name: String,
        // What people actually say; the first entry also sets the key.
        val spoken: List<String>,
        // Forms the recognizer renders for this artist.
        val heard: List<String>,
    ) {
        // Sound key of the first spoken form, or of the written name when
        // there is no spoken form.
        val key: String = AnswerCheck.soundKey(spoken.firstOrNull() ?: name)
        // Words of the normalized name, with articles left out.
        val words: List<String> =
            AnswerCheck.normalize(name).split(' ')
                .filter { it.isNotEmpty() && it !in ARTICLES }
    }

    /**
     * A missing resource yields an empty list rather than an error; lines that are blank or start
     * with "#" are skipped.
     */
    val all: List<Known> by lazy {
        val stream = KnownArtists::class.java.getResourceAsStream("/artists/known.tsv")
            ?: return@lazy emptyList()
        stream.bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                .map { line ->
                    val cols = line.split("\t")
                    // A missing column gives no forms, and empty pieces such as those from "a||b"
                    // are dropped.
                    fun forms(i: Int) = (cols.getOrNull(i) ?: "")
                        .split("|").filter { it.isNotEmpty() }
                    // split always returns at least one element, so a line without tabs still
                    // gives a name with no spoken or heard forms.
                    Known(name = cols[0], spoken = forms(1), heard = forms(2))
                }.toList()
        }
    }

    private val byName: Map<String, Known> by lazy {
        // Keys are lowercased so lookups ignore case; if two rows share a name up to case, the
        // later row wins.
        all.associateBy { it.name.lowercase() }
    }

    /**
     * All acceptable forms of an artist: the name as written, its unstyled
     * form, and the spoken forms listed for it.
     */
    fun forms(name: String): List<String> =
        buildList {
            // distinct() drops the unstyled form when the name has no markers to replace.
            add(name)
            add(unstyled(name))
            byName[name.lowercase()]?.spoken?.forEach { add(it) }
        }.distinct()

    /**
     * Forms the recognizer renders for this artist. Empty for artists that
     * are not listed.
     */
    fun heard(name: String): List<String> = byName[name.lowercase()]?.heard ?: emptyList()

    // Font markers that stand in for a letter: "!" for "i", "$" for "s".
    // Both only count next to letters; a "$" may also lead the name.
    fun unstyled(text: String): String =
        text.replace(Regex("(?<=\\p{L})!(?=\\p{L})"), "i")
            .replace(Regex("(?<=\\p{L})\\$(?=\\p{L})|^\\$(?=\\p{L})"), "s")

    // Articles and particles that must not count toward a match on their own.
    private val ARTICLES = setOf("the", "a", "an", "der", "die", "das", "von")
}
