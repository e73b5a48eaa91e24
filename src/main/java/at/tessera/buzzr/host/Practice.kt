package at.tessera.buzzr.host

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.speech.AnswerCheck

/**
 * Die Stellen, an denen der Host zu einem Zug spricht. Reine Logik: verglichen
 * wird der alte Stand mit dem neuen.
 */
object Practice {

    val TRACKS = listOf(3580188661L, 884025L)

    /** Die Momente, zu denen der Host etwas sagt. */
    enum class Spot { SONG, ANSWER, ARTISTS, SOLUTION, WRONG_ON_PURPOSE, OUT, OVERRULE, END }

    /**
     * Was der Host über diesen Zug sagt. Leere Liste heißt: still.
     *
     * In der ersten Aufgabe (Übung) werden Lied, Antwort und Lösung erklärt,
     * danach nur absichtlich falsche Antworten und das Ausscheiden. Das
     * Spielende wird immer angesagt.
     */
    fun spotsFor(before: GameState, after: GameState): List<Spot> {
        // Challenge 0 is the practice round, and every check below depends on it.
        val practising = after.challengeIndex == 0
        // Checked first, so the end is announced even during practice, and only on entering
        // GAME_END.
        if (after.phase == Phase.GAME_END && before.phase != Phase.GAME_END) return listOf(Spot.END)
        if (before.phase == Phase.READY && after.phase == Phase.OPEN && practising) return listOf(Spot.SONG)
        // ARTISTS comes after ANSWER, so the names follow the answer.
        if (before.phase == Phase.OPEN && after.phase == Phase.BUZZED && practising) {
            return if (severalArtists(after.challenge)) {
                listOf(Spot.ANSWER, Spot.ARTISTS)
            } else {
                listOf(Spot.ANSWER)
            }
        }
        // Von überall aus, nicht nur aus OPEN.
        if (before.phase != Phase.REVEALED && after.phase == Phase.REVEALED && practising) {
            return listOf(Spot.SOLUTION)
        }
        // Outside practice, a jump from REVEALED back to READY counts as a deliberately wrong
        // answer.
        if (before.phase == Phase.REVEALED && after.phase == Phase.READY && !practising) {
            return listOf(Spot.WRONG_ON_PURPOSE)
        }
        // Only an unsolved reveal straight after a buzz qualifies. In practice the SOLUTION check
        // above already returns.
        if (before.phase == Phase.BUZZED && after.phase == Phase.REVEALED && !practising && after.solvedBy == null) {
            return listOf(Spot.OUT, Spot.OVERRULE)
        }
        return emptyList()
    }

    /**
     * Wartet der Stand darauf, dass eine verpasste Antwort zurückgenommen wird?
     */
    fun waitsForOverrule(state: GameState): Boolean =
        state.challengeIndex > 0 && state.phase == Phase.REVEALED &&
            state.solvedBy == null && state.missed.isNotEmpty()

    /**
     * Namen fallen nur, wo mehrere Artists mitsingen; bei Filmsongs nie.
     */
    private fun severalArtists(challenge: Challenge): Boolean =
        challenge is Challenge.Song && challenge.film == null && AnswerCheck.guests(challenge).isNotEmpty()
}
