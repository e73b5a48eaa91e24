package at.tessera.buzzr.game

/**
 * The runtime state of a game. Immutable data: every change produces a new instance.
 */
data class GameState(
    val players: List<Player>,
    val rounds: List<Round>,
    val roundIndex: Int = 0,
    val challengeIndex: Int = 0,
    val phase: Phase = Phase.READY,

    /** Player who currently has buzzed in, otherwise null. */
    val buzzedPlayerId: Int? = null,
    /** Players locked out of buzzing on the current challenge. */
    val lockedOut: Set<Int> = emptySet(),
    /** Player who solved the current challenge, otherwise null. */
    val solvedBy: Int? = null,

    /** Players who missed on the current challenge. */
    val missed: List<Int> = emptyList(),

    /** Ids of the players involved in a tie. */
    val tied: Set<Int> = emptySet(),

    /** Finale state, null while there is none. */
    val finale: Finale? = null,

    /** Score target: reached once a player's score is at least this value (null = no target). */
    val target: Int? = null,

    /** Played challenges with their outcome, in order. */
    val played: List<Played> = emptyList(),
) {
    /**
     * Throws if roundIndex is outside rounds; challenge likewise needs a valid challengeIndex.
     */
    val round: Round get() = rounds[roundIndex]
    val challenge: Challenge get() = round.challenges[challengeIndex]

    /** Points per challenge in the current round (1st round = 1, 5th round = 5). */
    val pointsAtStake: Int get() = roundIndex + 1

    val isLastChallengeOfRound: Boolean get() = challengeIndex == round.challenges.lastIndex
    val isLastRound: Boolean get() = roundIndex == rounds.lastIndex

    /**
     * Reaching the target exactly counts; with a null target this is always false.
     */
    val isTargetReached: Boolean get() = target != null && players.any { it.score >= target }

    /**
     * Throws if no player has this id.
     */
    fun player(id: Int): Player = players.first { it.id == id }

    /** Players with the highest score; several means a tie. */
    val leaders: List<Player> get() {
        // Empty players gives a null max and so no leaders; scores 3, 5, 5 give both players with
        // 5.
        val max = players.maxOfOrNull { it.score }
        return players.filter { it.score == max }
    }

    /** The finale candidate once the game has ended with more candidate wins than team wins, otherwise null. */
    val champion: Player? get() {
        val f = finale ?: return null
        if (phase != Phase.GAME_END) return null
        // Equal wins give no champion.
        return if (f.candidateWins > f.teamWins) player(f.candidateId) else null
    }
}
