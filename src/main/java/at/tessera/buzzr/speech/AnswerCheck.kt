/*
 * Decides which parts of a song challenge a spoken transcript got right: the title, the artist
 * and, when the song has one, the film. check trims repeated phrases, cleans the title, gathers
 * the credited names and hands them to a chain of fuzzy matchers that work on tokens, sound keys,
 * spelled-out letters and consonant skeletons, then packs the verdicts into a Heard. Artist
 * matching also consults KnownArtists, so an answer that names a different or longer credited
 * artist is refused. The public helpers that remain build display titles and credit lines and
 * normalize text for comparison.
 */
package at.tessera.buzzr.speech

import at.tessera.buzzr.game.Challenge
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Holds only read-only tables, so no call depends on an earlier one.
 */
object AnswerCheck {

  fun check(transcript: String, song: Challenge.Song): Heard {
    val said = unloop(transcript)
    val cleanedTitle = cleanTitle(song.title)
    val names = listOf(song.artist) + guests(song)
    // Words of the title, the artist and every KnownArtists.heard form of the credited names are
    // gathered so that named does not count them as stray words.
    val familiarity = song.title + " " + song.artist + " " + names.flatMap(KnownArtists::heard).joinToString(" ")
    val titleHeard = named(said, cleanedTitle, familiarity)
    // spokenTitle is tried only when the cleaned title itself was not heard.
    val title = titleHeard || named(said, spokenTitle(cleanedTitle), familiarity)
    val artist = names.any { artistHeard(said, it, names, cleanedTitle, title) }
    val film = song.film?.let { name -> filmNames(name).any { contains(said, it) } }
    // A title that misses by one letter still counts, but only when the artist was heard too; film
    // stays null when the song has no film.
    return Heard(said, title || (artist && oneLetterShort(said, spokenTitle(cleanedTitle))), artist, film)
  }

  /**
   * Checks run from strictest to loosest, and the first decisive one returns: an exact form, a
   * nickname when the title was heard, two of three name words, a refusal when another known
   * artist is named, spelling or a leading article, and finally a loose sound match that is
   * accepted only next to a heard title.
   */
  private fun artistHeard(
    said: String, name: String, names: List<String>, cleanedTitle: String, titleHeard: Boolean,
  ): Boolean {
    val forms = KnownArtists.forms(name)
    val formsAny = forms.any { saidOut(said, it) }
    // An exact form still fails when the transcript names a longer known artist that contains it.
    if (formsAny) return !longerArtistSaid(said, forms, names)
    if (titleHeard) {
      val nickname = KnownArtists.heard(name).any { saidOut(said, it) }
      if (nickname) return !longerArtistSaid(said, KnownArtists.heard(name), names)
    }
    if (forms.any { twoOfThree(said, it) }) return true
    val words = besidesTitle(said, cleanedTitle)
    // Words that match the title are removed first, so a title that happens to be an artist's name
    // does not count as a rival.
    if (words.someoneElseSaid(forms, names)) return false
    if (forms.any { spelled(said, it) || withArticle(said, it) }) return true
    if (forms.none { artistNamed(said, it) }) {
      if (!titleHeard || forms.isEmpty()) return false
      // Loose path: a nearness of at most 0.4 allows, for example, 2 edits against a 5-letter
      // sound key; shorter keys are never accepted this way.
      val shapePicked = forms.any { form ->
        soundKey(form).length >= 5 && words.nearness(soundKey(form)) <= LOOSE
      }
      if (!shapePicked) return false
    }
    // Even a match is dropped when some other known artist sounds strictly nearer to the leftover
    // words.
    return !words.someoneNearer(forms, names)
  }

  /**
   * True only for a contiguous, exact run of tokens; when the transcript has fewer tokens than the
   * name, the range is empty and the result is false.
   */
  private fun saidOut(said: String, wanted: String): Boolean {
    val work = tokens(wanted)
    if (work.isEmpty()) return false
    val heard = tokens(said)
    return (0..heard.size - work.size).any { heard.subList(it, it + work.size) == work }
  }

  /**
   * True when a known artist outside this song's credits has a strictly longer token list that
   * contains one of the forms as a run, and that longer name was said in full; a run joined to its
   * neighbours by "and" is skipped, so a duo credit does not count as a longer name.
   */
  private fun longerArtistSaid(said: String, forms: List<String>, names: List<String>): Boolean {
    val mine = forms.map(::tokens).filter { it.isNotEmpty() }
    val sung = names.map { it.lowercase() }
    return KnownArtists.all.any { known ->
      if (known.name.lowercase() in sung) return@any false
      val words = known.words
      mine.any { name ->
        words.size > name.size && (0..words.size - name.size).any { at ->
          words.subList(at, at + name.size) == name &&
            words.getOrNull(at + name.size) != "and" && words.getOrNull(at - 1) != "and"
        } && saidOut(said, known.name)
      }
    }
  }

  /**
   * Keeps transcript tokens that are not in GLUE and sit more than one edit away from every title
   * token.
   */
  private fun besidesTitle(said: String, cleanedTitle: String): List<String> {
    val titleWords = tokens(cleanedTitle)
    return tokens(said).filter { word ->
      word !in GLUE && titleWords.none { distance(word, it) <= 1 }
    }
  }

  // Best relative edit distance between the key and any run of up to four words.
  private fun List<String>.nearness(key: String): Double {
    // Starts at 1.0, meaning nothing matched; lower values are closer.
    var best = 1.0
    for (start in indices) for (end in start + 1..minOf(size, start + 4)) {
      val span = sound(subList(start, end).joinToString(""))
      // Edit distance is at least the length difference, so a span whose difference alone reaches
      // best times the longer length cannot improve the result; with best 0.5, a 10-letter span
      // against a 6-letter key has difference 4 < 5 and is still measured.
      if (abs(span.length - key.length) >= max(span.length, key.length) * best) continue
      best = min(best, distance(span, key).toDouble() / max(span.length, key.length))
    }
    return best
  }

  /**
   * A rival must be outside the credits, must not share one of our keys, and needs a key of at
   * least 4 letters and at least 70% as long as our longest key (a 10-letter key needs 7 or more)
   * before its nearness is compared.
   */
  private fun List<String>.someoneNearer(forms: List<String>, names: List<String>): Boolean {
    val keys = forms.map { soundKey(it) }.filter(String::isNotEmpty)
    if (isEmpty() || keys.isEmpty()) return false
    val mine = keys.minOf { nearness(it) }
    val sung = names.map { it.lowercase() }
    return KnownArtists.all.any { credit ->
      credit.name.lowercase() !in sung && credit.key !in keys &&
        credit.key.length >= 4 && credit.key.length >= keys.maxOf { it.length } * 0.7 &&
        nearness(credit.key) < mine
    }
  }

  /**
   * True when the leftover words contain the whole name of a known credit that is not ours and has
   * a sound key of at least 5 letters.
   */
  private fun List<String>.someoneElseSaid(forms: List<String>, names: List<String>): Boolean {
    val spoken = joinToString(" ")
    val mine = forms.map { soundKey(it) }
    val sung = names.map { it.lowercase() }
    return KnownArtists.all.any { credit ->
      credit.key.length >= 5 && credit.key !in mine &&
        credit.name.lowercase() !in sung && saidOut(spoken, credit.name)
    }
  }

  internal fun soundKey(name: String): String = sound(tokens(name).joinToString(""))

  internal fun spokenTitle(title: String): String = KnownArtists.unstyled(title).replace(Regex(""), "")
    .replace(Regex("""\bboi\b""", RegexOption.IGNORE_CASE), "")

  /**
   * Exactly one title token may go unheard; it must be 3 to 5 letters long and match a heard token
   * of 3 or more letters with the same first letter that is one insertion or deletion away, so a
   * 4-letter title word heard with its last letter missing passes.
   */
  private fun oneLetterShort(said: String, cleanedTitle: String): Boolean {
    val titleWords = tokens(cleanedTitle)
    val heard = tokens(said)
    if (titleWords.isEmpty()) return false
    val stumble = titleWords.filter { word -> heard.none { close(it, word) } }
    val trailing = stumble.singleOrNull() ?: return false
    return trailing.length in 3..5 &&
      heard.any { it.length >= 3 && it[0] == trailing[0] && abs(it.length - trailing.length) == 1 && distance(it, trailing) == 1 }
  }

  // A line counts when it holds the title and at most STRAY_WORDS words unrelated to it.
  fun named(transcript: String, title: String, alsoKnown: String): Boolean {
    // Words close to the title or to the alsoKnown words, either as written or by sound, are not
    // counted as stray.
    val antiTokens = tokens(title) + tokens(alsoKnown)
    val antiSounds = antiTokens + antiTokens.map { sound(it) }
    // Each split piece is tested, and the whole transcript is tested as well.
    return transcript.split(Regex("")).plus(transcript).any { line ->
      contains(line, title) &&
        tokens(line).count { word ->
          word !in GLUE && antiSounds.none { close(word, it) || close(sound(word), it) }
        } <= STRAY_WORDS
    }
  }

  /**
   * Collects the whole film name and each colon-separated part, trimmed and in a second variant,
   * and adds the German title that GERMAN_FILMS gives for any normalized form; duplicates are
   * removed.
   */
  fun filmNames(film: String): List<String> {
    val german = listOf(film) + film.split(":")
    val forms = german.flatMap { part ->
      val bare = part.trim()
      listOf(bare, bare.replace(Regex(""), ""))
    }.filter(String::isNotEmpty)
    return (forms + forms.mapNotNull { GERMAN_FILMS[normalize(it)] }).distinct()
  }

  // Cuts a transcript that repeats one phrase over and over down to a single copy.
  fun unloop(transcript: String): String {
    val words = transcript.trim().split(Regex(""))
    // Tries each period from 1 piece up to half the count; six pieces "a b c a b c" fail at 1 and
    // 2 and pass at 3, giving "a b c". With a single piece the range is empty and the transcript
    // comes back unchanged.
    for (length in 1..(words.size / 2)) {
      if (words.indices.all { words[it].equals(words[it % length], ignoreCase = true) }) {
        return words.take(length).joinToString(" ")
      }
    }
    return transcript
  }

  /**
   * Takes the first feat, ft or featuring credit and otherwise a bracketed "with" credit, captures
   * up to the next closing bracket, and splits it on commas, &, +, "and" and "und".
   */
  fun featured(title: String): List<String> {
    val hit = Regex("""\b(?:feat|ft|featuring)\b\.?\s*([^)\]]+)""", RegexOption.IGNORE_CASE).find(title)
      ?: Regex("""[(\[]\s*with\s+([^)\]]+)""", RegexOption.IGNORE_CASE).find(title) ?: return emptyList()
    return hit.groupValues[1].replace(Regex(""), "")
      .split(Regex("""\s*(?:,|&|\+|\band\b|\bund\b)\s*""", RegexOption.IGNORE_CASE))
      .map { it.trim() }.filter(String::isNotEmpty)
  }

  /**
   * Removes bracketed featuring credits and trailing ones up to a " - " separator or the end, and
   * falls back to the raw title if nothing is left.
   */
  fun shownTitle(title: String): String =
    title.replace(Regex("""\s*[(\[]\s*(?:feat|ft|featuring)\b[^)\]]*[)\]]""", RegexOption.IGNORE_CASE), "")
      .replace(Regex("", RegexOption.IGNORE_CASE), "")
      .replace(Regex("""\s+(?:feat|ft|featuring)\b\.?.*?(?=\s-\s|$)""", RegexOption.IGNORE_CASE), "")
      .trim().ifEmpty { title }

  /**
   * The main artist sits at index 0; names are padded with spaces so that containment compares
   * whole words. A new name is appended, and a shorter name replaces a longer guest that overlaps
   * it, but a name that overlaps the main artist is dropped. Names that normalize to nothing are
   * skipped.
   */
  fun guests(song: Challenge.Song): List<String> {
    fun padded(name: String) = " " + normalize(name) + " "
    val billed = mutableListOf(song.artist)
    for (credited in song.guests + featured(song.title)) {
      val beneath = normalize(credited)
      if (beneath.isEmpty()) continue
      val slot = billed.indexOfFirst { padded(it).contains(padded(credited)) || padded(credited).contains(padded(it)) }
      when {
        slot < 0 -> billed.add(credited)
        slot > 0 && beneath.length < normalize(billed[slot]).length -> billed[slot] = credited
      }
    }
    return billed.drop(1)
  }

  fun shownArtist(song: Challenge.Song): String = shownArtist(song.artist, guests(song))

  fun shownArtist(artist: String, title: String): String = shownArtist(artist, featured(title))

  private fun shownArtist(artist: String, extra: List<String>): String = when {
    extra.isEmpty() -> artist
    extra.size == 1 -> "$artist feat. ${extra[0]}"
    else -> "$artist feat. ${extra.dropLast(1).joinToString(", ") + " & " + extra.last()}"
  }

  fun cleanTitle(title: String): String {
    val denoised = Regex("").replace(title, " ")
    return denoised.replace(Regex(""), " ")
      .replace(Regex("""\b(feat|ft|featuring)\b\.?.*$""", RegexOption.IGNORE_CASE), " ").trim().ifEmpty { title }
  }

  fun normalize(text: String): String {
    val lower = text.lowercase()
      .replace("", "ss").replace("", "").replace("", "").replace("", "")
      .replace("&", " and ").replace("+", " and ")
    // NFD decomposition separates accented letters into a base letter and combining marks before
    // the final replacements.
    val decomposed = Normalizer.normalize(lower.replace(Regex(""), ""), Normalizer.Form.NFD)
    return decomposed.replace(Regex(""), "").replace(Regex(""), " ").trim()
  }

  /**
   * Four tiers run in order and the first hit wins: fuzzy token runs, the same on sound keys,
   * spelled-out letters, then consonant skeletons.
   */
  fun contains(transcript: String, wanted: String): Boolean {
    val heard = tokens(transcript)
    val asked = tokens(wanted)
    if (heard.occurs(asked)) return true
    if (heard.map(::sound).occurs(asked.map(::sound))) return true
    if (spelled(transcript, wanted)) return true
    return sameBones(heard, asked)
  }

  fun artistNamed(transcript: String, artist: String): Boolean =
    contains(transcript, artist) || withArticle(transcript, artist) || twoOfThree(transcript, artist)

  private fun withArticle(transcript: String, artist: String): Boolean {
    val words = normalize(artist).split(*charArrayOf()).filter(String::isNotEmpty)
    // Only applies to names of two or more words that start with a FILLERS word; the whole name is
    // sounded as one word, and a 12-letter key allows 2 edits against any single transcript token.
    if (words.size < 2 || words.first() !in FILLERS) return false
    val name = sound(words.joinToString(""))
    val slack = name.length / 6
    return tokens(transcript).any { distance(sound(it), name) <= slack }
  }

  /**
   * Needs a name of exactly three tokens; at least two of its long non-GLUE words must be heard,
   * either closely or by artistSound, and one of the matched words must have 5 or more letters.
   */
  private fun twoOfThree(transcript: String, artist: String): Boolean {
    val name = tokens(artist)
    if (name.size != 3) return false
    val said = tokens(transcript).filter { it.length >= 3 && it !in GLUE }
    val wants = name.filter { it.length >= 3 && it !in GLUE }
    val hits = wants.filter { word -> said.any { close(it, word) || close(artistSound(it), artistSound(word)) } }
    return hits.size >= 2 && hits.any { it.length >= 5 }
  }

  private fun artistSound(word: String): String = sound(Regex("").replace(word, ""))

  private fun sameBones(said: List<String>, asked: List<String>): Boolean {
    fun bones(words: List<String>): String =
      Regex("").replace(words.joinToString("") { Regex("").replace(sound(it), "") }, "$1")
    val wanted = bones(asked)
    // Skeletons under 5 letters are too short to match safely; an 8-letter skeleton gets slack 2,
    // so spans of 6 to 10 letters are compared.
    if (wanted.length < 5) return false
    val slack = if (wanted.length >= 8) 2 else 1
    for (from in said.indices) for (to in from + 1..said.size) {
      val stretch = bones(said.subList(from, to))
      // Spans only grow as to increases, so once a span is too long, longer ones from the same
      // start are skipped.
      if (stretch.length > wanted.length + slack) break
      if (stretch.length >= wanted.length - slack && distance(stretch, wanted) <= slack) return true
    }
    return false
  }

  // Matches names that are spelled out letter by letter, like an acronym.
  fun spelled(transcript: String, wanted: String): Boolean {
    val initials = wanted.filter(Char::isLetterOrDigit)
    // Letters come either from 2 to 5 uppercase initials (for example "ABC" gives a, b, c) or from
    // a normalized name made only of single letters; anything else is not treated as spelled.
    val asked = when {
      initials.length in 2..5 && initials.all { it in 'A'..'Z' } -> initials.lowercase().map { it.toString() }
      else -> normalize(wanted).split(*charArrayOf()).takeIf { it.size >= 2 }
        ?.takeIf { it.all { piece -> piece.length == 1 && piece[0] in 'a'..'z' } }
        ?: return false
    }
    val whole = asked.joinToString("")
    // Each language's letter names are joined and keyed; keys shorter than 3 are dropped.
    val codes = listOf(ENGLISH_LETTERS, GERMAN_LETTERS).map { letters ->
      letterKey(asked.joinToString("") { letters.getValue(it[0]) })
    }.filter { it.length >= 3 }
    val heard = normalize(transcript).split(*charArrayOf()).filter(String::isNotEmpty)
    return heard.indices.any { start ->
      var spelt = ""
      // Consecutive tokens are concatenated, at most as many as there are letters, and the scan
      // stops at the first window that equals the letters or has a matching key.
      heard.subList(start, minOf(heard.size, start + asked.size)).any {
        spelt += it
        spelt == whole || letterKey(spelt) in codes
      }
    }
  }

  private fun letterKey(text: String): String = Regex("").replace(sound(text).replace("", ""), "")

  private val ENGLISH_LETTERS = letterNames("")
  private val GERMAN_LETTERS = letterNames("")
  /**
   * zip stops at the shorter side, so a letter without a name gets no entry, and getValue throws
   * for it.
   */
  private fun letterNames(names: String) = ('a'..'z').zip(names.split(*charArrayOf())).associate { (letter, name) -> letter to name }

  fun sound(word: String): String {
    val sayable = word.replace("", "").replace("", "").replace("", "")
    val punctured = sayable.replace(Regex(""), "")
      .replace(Regex(""), "")
    val code = punctured.replace(Regex(""), "")
      .replace("", "").replace("", "").replace("ee", "").replace("", "")
    // Letters are folded through SOUNDS and every 'h' is dropped; an empty result falls back to
    // the original word.
    val shrunk = code.map { SOUNDS[it] ?: it }.filter { it != 'h' }.joinToString("")
    return shrunk.replace(Regex(""), "$1").ifEmpty { word }
  }

  /**
   * Normalizes the text and drops FILLERS words, so these never take part in matching.
   */
  internal fun tokens(text: String): List<String> =
    normalize(text).split(*charArrayOf()).filter {
      it.isNotEmpty() && it !in FILLERS
    }

  /**
   * Slack depends on b, the wanted word: 4 letters or fewer must match exactly, 5 to 7 allow one
   * edit, 8 or more allow two.
   */
  private fun close(a: String, b: String): Boolean {
    val slack = when {
      b.length <= 4 -> 0
      b.length <= 7 -> 1
      else -> 2
    }
    return distance(a, b) <= slack
  }

  private fun List<String>.occurs(asked: List<String>): Boolean {
    if (isEmpty() || asked.isEmpty()) return false
    // Order is ignored here: with more than two wanted tokens, ceil of 75% must each be close to
    // some heard token (5 tokens need 4); with one or two tokens, all must be.
    if (asked.count { t -> any { close(it, t) } } >= if (asked.size > 2) ceil(asked.size * 0.75).toInt() else asked.size) return true
    val target = asked.joinToString("")
    if (target.length < 4) return false
    // Fallback compares the joined target with concatenated runs of heard tokens; a 12-letter
    // target allows 3 edits, a 7-letter one allows 1, and targets of 4 or 5 letters must match
    // exactly.
    val slack = if (target.length >= 8) target.length / 4 else target.length / 6
    for (from in indices) {
      var heard = ""
      for (to in from until size) {
        heard += this[to]
        if (heard.length > target.length + slack) break
        if (distance(heard, target) <= slack) return true
      }
    }
    return false
  }

  /**
   * Levenshtein distance computed with two rows, taking time proportional to both lengths and
   * memory to b alone; an empty a yields b.length.
   */
  fun distance(a: String, b: String): Int {
    var row = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
      val next = IntArray(b.length + 1)
      next[0] = i
      for (j in 1..b.length) {
        val miss = if (a[i - 1] == b[j - 1]) 0 else 1
        next[j] = minOf(row[j] + 1, next[j - 1] + 1, row[j - 1] + miss)
      }
      row = next
    }
    return row[b.length]
  }

  /**
   * Folds letters that often sound alike into one code, including the vowels e to i and o to u.
   */
  private val SOUNDS = mapOf('c' to 'k', 'g' to 'k', 'q' to 'k', 'd' to 't', 'b' to 'p', 'v' to 'f', 'w' to 'f', 'z' to 's', 'y' to 'i', 'o' to 'u', 'e' to 'i')

  /**
   * Keys are compared against normalized forms, so they are lowercase.
   */
  private val GERMAN_FILMS = mapOf(
    "frozen" to "Die Eiskönigin",
    "the lion king" to "Der König der Löwen",
    "the little mermaid" to "Arielle",
    "beauty and the beast" to "",
    "moana" to "Vaiana",
    "the jungle book" to "Das Dschungelbuch",
    "tangled" to "Rapunzel",
    "zootopia" to "Zoomania",
    "the princess and the frog" to "Küss den Frosch",
    "sleeping beauty" to "Dornröschen",
    "snow white" to "Schneewittchen",
    "101 dalmatians" to "101 Dalmatiner",
    "the nightmare before christmas" to "Nightmare Before Christmas",
    "lady and the tramp" to "Susi und Strolch",
    "brother bear" to "Bärenbrüder",
    "inside out" to "Alles steht Kopf",
    "" to "Oben",
  )

  /**
   * Words ignored when counting stray words, leftover words and name words.
   */
  private val GLUE = setOf("", "", "", "", "", "", "its", "this", "that", "", "glaube", "glaub", "denke", "sage", "", "song", "lied", "titel", "heisst", "interpret", "band", "oder", "", "", "", "", "", "nein", "also", "", "", "with", "from", "", "", "klar", "sicher", "vielleicht", "doch", "", "halt", "", "", "")

  private val FILLERS = setOf("", "", "", "", "", "", "", "", "")

  /**
   * Highest relative distance the loose artist match in artistHeard accepts.
   */
  private const val LOOSE = 0.4
  private const val RIVAL_LENGTH = 0.7

  /**
   * Most unrelated words a line may hold in named and still count as naming the title.
   */
  private const val STRAY_WORDS = 3

  private const val MAX_NAME_WORDS = 4

  private const val MIN_RIVAL_KEY = 4

  private const val MIN_NAME_SAID = 5

  private const val MIN_LOOSE_KEY = 5

  private const val MIN_BONES = 5
}
