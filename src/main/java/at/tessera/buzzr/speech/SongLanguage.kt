package at.tessera.buzzr.speech

import at.tessera.buzzr.game.Challenge

/**
 * Which language a song is sung in. By theme where that settles it, by
 * title and artist otherwise; songs without any German signal count as
 * English.
 */
object SongLanguage {

    // Themes whose songs are German (or Austrian).
    private val GERMAN_THEMES = setOf(
        "Deutschrap",
        "Austropop",
        "Schlager",
        "Neue Deutsche Welle",
        "Deutsche 80er",
        "Malle",
        "Après-Ski",
        "Kinderlieder",
    )

    // Common standalone German words that are no English words; a single hit counts as German.
    private val GERMAN_WORDS = setOf(
        "der", "das", "und", "ich", "du", "nicht", "ein", "eine",
        "mir", "mich", "dich", "dir", "wir", "ist", "im", "zu", "auf",
        "mit", "für", "von", "kein", "keine", "wie", "wenn",
        "noch", "nur", "schon", "mein", "dein", "sind", "bin", "hab",
        "ohne", "immer", "nie", "nacht", "liebe", "herz", "zeit", "leben",
    )

    /** "de" or "en" — the language to seed the speech round's recording with. */
    fun firstFor(song: Challenge.Song): String {
        // Theme match is exact and case-sensitive; any listed theme settles the answer before
        // title or artist are looked at.
        if (song.theme in GERMAN_THEMES) return "de"
        val text = "${song.title} ${song.artist}".lowercase()
        // Checked after lowercasing, so capital umlauts count too.
        if (text.any { it in "äöüß" }) return "de"
        // Splitting on every non-letter means "hab'" yields "hab"; digits and punctuation never
        // join words.
        val words = text.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        return if (words.any { it in GERMAN_WORDS }) "de" else "en"
    }
}
