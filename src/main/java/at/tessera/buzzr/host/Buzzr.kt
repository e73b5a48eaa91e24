package at.tessera.buzzr.host

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.game.RoundKind
import java.util.Locale
import kotlin.random.Random

/**
 * The host's voice
 *
 * It reacts to what the **state does**, not to what happened -- which
 * is why it takes two states: the moment to speak about is read from
 * the difference between them.
 */
class Buzzr(
    /** Shuffles the decks; a seeded one makes the voice reproducible. */
    private val random: Random = Random.Default,
    /** Remembers what is left of each deck between games. */
    private val memory: DeckMemory? = null,
) {
    /** Lines still to be dealt, per deck key */
    private val decks = mutableMapOf<String, ArrayDeque<Line>>()

    /**
     * Each Says gets the next number, so every utterance is distinct even when its text repeats.
     */
    private var count = 0

    fun react(before: GameState?, after: GameState): Says? = momentFor(before, after)?.let { say(it.first, it.second) }

    fun say(moment: Moment, name: String): Says {
        val line = draw(moment.name, LINES.getValue(moment))
        return Says(
            moment.mood,
            line.text.replace("{name}", name),
            ++count,
            line.clip,
            name = name.takeIf { line.callsName },
        )
    }

    /** A line supplied by the caller, addressed to [name]. */
    fun own(text: String, name: String) =
        Says(Mood.SMIRK, Line.NAME.replace("{name}", name) + text, ++count, OWN_CLIP, name = name)

    /** A step of the practice run. The steps are teaching, not
     *  riffing: they are picked by index rather than dealt from a deck,
     *  and nobody's name is called. */
    fun practice(step: Int): Says {
        // Picked by index from 0, so a step outside the list throws.
        val line = LINES.getValue(Moment.PRACTICE)[step]
        return Says(Moment.PRACTICE.mood, line.text, ++count, line.clip, null)
    }

    /** A held beat that has dragged: dealt from its own deck of the
     *  phrase lines listed in [THINKING]. */
    fun thinks(): Says {
        // This deck has its own key, so pause lines are dealt apart from the PHRASE deck that also
        // holds them.
        val line = draw("THINKING", THINKING_LINES)
        return Says(Mood.THINK, line.text, ++count, line.clip, null)
    }

    /** Deals the next line of the deck for [key], reshuffling [lines]
     *  when it runs out, and saves the clips that are left. */
    private fun draw(key: String, lines: List<Line>): Line {
        // A saved deck is restored in its saved order. If it is missing, or none of its clips
        // still exist, it starts empty and is reshuffled below.
        val deck = decks.getOrPut(key) {
            val byClip = lines.associateBy { it.clip }
            // Only known clips may come back: a removed line must not
            // live on in the deck from an older save
            ArrayDeque(memory?.load(key)?.mapNotNull(byClip::get) ?: emptyList())
        }
        if (deck.isEmpty()) deck.addAll(lines.shuffled(random))
        val line = deck.removeFirst()
        // Saved after the removal, so the next game continues with the lines not yet heard.
        memory?.save(key, deck.map(Line::clip))
        return line
    }

    companion object {
        /** How many points behind the leader a wrong answer gets
         *  encouragement instead of the plain wrong line */
        const val FAR_BEHIND = 3

        /** Clip name for lines given through [own] */
        const val OWN_CLIP = "own"

        /** 1-based positions of the PHRASE lines used for pauses */
        val THINKING = setOf(9, 10, 33, 87, 88, 89, 90, 95, 96, 139)

        val THINKING_LINES: List<Line> by lazy {
            // THINKING is 1-based, so position 9 is index 8 of the PHRASE list.
            LINES.getValue(Moment.PHRASE).filterIndexed { i, _ -> i + 1 in THINKING }
        }

        /** @return the moment the change from [before] to [after] calls
         *  for and the name of the player it is about, or null when
         *  there is nothing to say. */
        fun momentFor(before: GameState?, after: GameState): Pair<Moment, String>? {
            if (before == null) return Moment.WELCOME to ""
            // A buzz counts only if the earlier state was still waiting on it.
            val buzzed = before.buzzedPlayerId.takeIf { before.phase == Phase.BUZZED }
            val leaders = after.leaders
            // Null when the lead was shared before, so nobody counts as already leading.
            val leaderBefore = before.leaders.singleOrNull()?.id

            return when {
                // The branches are ordered: a transition that ends the game speaks of the end,
                // even if it also records a right answer.
                after.phase == Phase.GAME_END && before.phase != Phase.GAME_END -> {
                    val champion = after.champion
                    if (champion != null) {
                        Moment.CHAMPION to champion.name
                    } else if (after.finale != null) {
                        Moment.NO_CHAMPION to ""
                    } else if (leaders.size == 1) {
                        Moment.WINNER to leaders.single().name
                    } else {
                        Moment.TIED to ""
                    }
                }
                after.phase == Phase.FINALE_INTRO && before.phase != Phase.FINALE_INTRO ->
                    Moment.FINALE to after.player(after.finale!!.candidateId).name
                after.phase == Phase.ROUND_END && before.phase != Phase.ROUND_END ->
                    if (leaders.size == 1) {
                        Moment.LEADS to leaders.single().name
                    } else {
                        Moment.TIED to ""
                    }
                after.round.kind == RoundKind.TIE_BREAK && before.round.kind != RoundKind.TIE_BREAK ->
                    Moment.TIE_BREAK to ""
                (buzzed != null || before.phase == Phase.REVEALED && before.solvedBy != after.solvedBy) &&
                    after.solvedBy != null -> {
                    val p = after.player(after.solvedBy!!)
                    val wasLeading = leaderBefore == p.id
                    // Taking the lead only counts once anyone had scored before
                    if (after.round.kind == RoundKind.NORMAL && leaders.singleOrNull()?.id == p.id &&
                        !wasLeading && before.players.any { it.score > 0 }
                    ) {
                        Moment.TAKES_LEAD to p.name
                    } else {
                        Moment.RIGHT to p.name
                    }
                }
                buzzed != null && after.phase != Phase.BUZZED -> {
                    val finale = before.finale.takeIf { before.round.kind == RoundKind.FINALE }
                    val who = before.player(buzzed)
                    var ease = false
                    if (before.round.kind == RoundKind.NORMAL) {
                        // Encourage only whoever is alone at the bottom and far behind
                        val trailsAll = before.players
                            .all { it.id == buzzed || it.score > who.score }
                        // With scores 1, 4 and 5, the buzzer at 1 is alone at the bottom and 5 - 1
                        // = 4 >= 3, so they are encouraged. A tie at the bottom gets the plain
                        // line.
                        ease = trailsAll &&
                            before.players.maxOf { it.score } - who.score >= FAR_BEHIND
                    }
                    val moment = when {
                        // In the finale, a miss by anyone but the candidate is the team's.
                        finale != null && buzzed != finale.candidateId -> Moment.TEAM_WRONG
                        ease -> Moment.ENCOURAGE
                        else -> Moment.WRONG
                    }
                    moment to who.name
                }
                before.phase == Phase.OPEN && after.phase == Phase.REVEALED &&
                    after.solvedBy == null -> Moment.NOBODY to ""
                before.phase == Phase.REVEALED && after.phase == Phase.READY &&
                    after.challenge is Challenge.Song -> {
                    // With a target, halftime is when the solver has just
                    // reached half of it (rounded up) and is alone there
                    val perRound = after.round.challenges.size
                    // Target 7 or 8 gives a half of 4. Halftime needs the solver at exactly 4 and
                    // nobody else at 4 or more.
                    val decides = after.target?.plus(1)?.div(2)?.let { half ->
                        before.solvedBy?.let { before.player(it).score == half &&
                            before.players.count { it.score >= half } == 1 }
                    } == true
                    val moment = when {
                        // With more than one round, every song gets the plain next-song line.
                        after.rounds.size > 1 -> Moment.NEXT_SONG
                        after.isLastChallengeOfRound -> Moment.LAST_SONG
                        after.target != null -> if (decides) Moment.HALFTIME else Moment.NEXT_SONG
                        // With 8 challenges, halftime falls at index 4. Rounds of under 6 have
                        // none.
                        perRound >= 6 && after.challengeIndex == perRound / 2 -> Moment.HALFTIME
                        else -> Moment.NEXT_SONG
                    }
                    moment to ""
                }
                else -> null
            }
        }

        /** Lines per moment from buzzr-lines.tsv, clips named like
         *  `next-song-3` (Locale.ROOT: no Turkish i) */
        val LINES: Map<Moment, List<Line>> by lazy {
            // Clips are numbered by file order within each moment, e.g. the third TAKES_LEAD row
            // becomes `takes-lead-3`. Inserting or reordering rows renumbers clips, so saved decks
            // then point at other lines. The limit of 2 keeps any further tabs inside the text,
            // and an unknown moment name throws.
            Buzzr::class.java.getResourceAsStream("/buzzr-lines.tsv")!!
                .bufferedReader()
                .readLines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split("\t", limit = 2) }
                .groupBy({ Moment.valueOf(it[0]) }, { it[1] })
                .mapValues { (moment, lines) ->
                    lines.mapIndexed { i, text ->
                        Line(moment.name.lowercase(Locale.ROOT).replace('_', '-') + "-${i + 1}", text)
                    }
                }
        }
    }
}
