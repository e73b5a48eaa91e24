package at.tessera.buzzr.game

/**
 * The finale tally: the candidate's wins against the team's wins. It is
 * decided once either side reaches [WINS_NEEDED].
 */
data class Finale(
    val candidateId: Int,
    val candidateWins: Int = 0,
    val teamWins: Int = 0,
) {
    /**
     * Either side alone decides it. For example, 3–2 is decided and 2–2 is not.
     */
    val isDecided: Boolean
        get() = candidateWins >= WINS_NEEDED || teamWins >= WINS_NEEDED

    companion object {
        const val WINS_NEEDED = 3
    }
}
