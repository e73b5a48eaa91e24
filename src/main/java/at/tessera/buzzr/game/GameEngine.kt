package at.tessera.buzzr.game

/**
 * Pure state machine holding the game rules. Every function returns a new [GameState], never mutating
 * the old one.
 *
 * - [buzz] records which player buzzed first.
 * - [judge] rules on the current buzzer: correct scores and reveals; wrong locks them out and reopens
 *   buzzing, or reveals once everyone is locked out.
 * - [award] corrects a ruling after the reveal: the point moves from the solver to a player who missed.
 * - [answer] judges a multiple-choice answer by its index.
 * - [reveal] reveals the challenge without anyone solving it.
 *
 * State machine:
 *
 *     READY ──start──▶ OPEN ──buzz(player)──▶ BUZZED ──judge(true)───▶ REVEALED
 *                       ▲                        └──judge(false)──▶ OPEN … or REVEALED if all locked out
 *                       └────────────────────────────────┘
 *     READY / OPEN ──reveal──▶ REVEALED ──award(p)──▶ REVEALED (point moves to p)
 *     REVEALED ──next──▶ advance
 */
object GameEngine {

    /** Opens a ready challenge for buzzing. */
    fun start(state: GameState): GameState =
        if (state.phase == Phase.READY) state.copy(phase = Phase.OPEN) else state

    /**
     * Player [playerId] hit their buzzer. The first valid buzz wins: only one player can be attempting
     * at a time ([Phase.BUZZED]), and a player who already answered wrong can't buzz again. Ignored if
     * buzzing isn't open, the player is locked out or unknown.
     */
    fun buzz(state: GameState, playerId: Int): GameState {
        // A locked-out id is rejected before the player lookup. An unknown id also leaves the
        // phase OPEN.
        if (state.phase != Phase.OPEN || playerId in state.lockedOut) return state
        return if (state.players.any { it.id == playerId }) {
            state.copy(phase = Phase.BUZZED, buzzedPlayerId = playerId)
        } else {
            state
        }
    }

    /** The host rules on the current buzzer's answer. Ignored unless someone is buzzing. */
    fun judge(state: GameState, correct: Boolean): GameState {
        val buzzer = state.buzzedPlayerId
        if (state.phase != Phase.BUZZED || buzzer == null) return state

        // A correct answer does not touch missed, so earlier wrong buzzers stay eligible for
        // award().
        if (correct) return solved(state, buzzer).copy(phase = Phase.REVEALED, buzzedPlayerId = null)

        // In the finale a wrong answer by anyone but the candidate locks out everyone except the
        // candidate; otherwise only the buzzer is locked out.
        val finale = state.finale
        val lockedOut = if (state.round.kind == RoundKind.FINALE && finale != null) {
            if (buzzer != finale.candidateId) {
                // Once a teammate misses, only the candidate may still buzz. If the candidate was
                // already locked out, everyoneOut below becomes true and the challenge is
                // revealed.
                state.lockedOut + state.players.map { it.id }.filter { it != finale.candidateId }
            } else {
                state.lockedOut + buzzer
            }
        } else {
            state.lockedOut + buzzer
        }
        // everyone locked out → nobody can answer any more, reveal
        val everyoneOut = state.players.all { it.id in lockedOut }
        return state.copy(
            phase = if (everyoneOut) Phase.REVEALED else Phase.OPEN,
            buzzedPlayerId = null,
            lockedOut = lockedOut,
            missed = state.missed + buzzer,
        )
    }

    /**
     * Corrects a ruling after the reveal: [playerId], who was judged wrong, actually had the answer,
     * so the point moves from the previous solver (if any) to [playerId].
     *
     * Only acted on while the challenge is revealed ([Phase.REVEALED]); a no-op if [playerId] already
     * solved it or never missed it.
     */
    fun award(state: GameState, playerId: Int): GameState {
        if (state.phase != Phase.REVEALED) return state

        val solver = state.solvedBy
        if (solver == playerId) return state             // already has this point
        if (playerId !in state.missed) return state       // can only credit a miss

        // take the point back from the previous solver, clear the slot, then credit the right player
        val corrected = solver?.let { counted(state, it, -1).copy(solvedBy = null) } ?: state
        return solved(corrected, playerId)
    }

    // Credits [playerId] with the challenge.
    private fun solved(state: GameState, playerId: Int): GameState =
        counted(state, playerId, 1).copy(solvedBy = playerId)

    // Adds [by] times the points at stake to [playerId]. Only normal rounds change scores; in the finale
    // [by] goes to the candidate's or the team's win count instead.
    private fun counted(state: GameState, playerId: Int, by: Int): GameState {
        val finale = state.finale
        // Tie-break and finale solves leave scores untouched, so the ranking after the normal
        // rounds stays fixed.
        val players = if (state.round.kind != RoundKind.NORMAL) state.players else state.players.map { player ->
            if (player.id == playerId) player.copy(score = player.score + state.pointsAtStake * by) else player
        }
        // Outside the finale the finale record passes through unchanged, even if it is non-null.
        val counted = if (state.round.kind != RoundKind.FINALE || finale == null) finale else {
            if (playerId == finale.candidateId) finale.copy(candidateWins = finale.candidateWins + by)
            else finale.copy(teamWins = finale.teamWins + by)
        }
        return state.copy(players = players, finale = counted)
    }

    /**
     * Judges a multiple-choice answer of the current buzzer against the [Challenge.Trivia]'s correct
     * index. Ignored for any other challenge.
     *
     * @param answerIndex the index of the submitted answer.
     */
    fun answer(state: GameState, answerIndex: Int): GameState {
        // This delegates to judge, so it is also ignored unless someone is buzzing.
        val trivia = state.challenge as? Challenge.Trivia ?: return state
        return judge(state, answerIndex == trivia.correctIndex)
    }

    /** Reveals the challenge without a solver while it is still ready or open. */
    fun reveal(state: GameState): GameState =
        if (state.phase == Phase.OPEN || state.phase == Phase.READY) {
            // A READY challenge may be revealed directly without ever opening.
            state.copy(phase = Phase.REVEALED, buzzedPlayerId = null)
        } else {
            state
        }

    /** Passes: a player who buzzed gives up and is judged wrong; otherwise the challenge is revealed. */
    fun pass(state: GameState): GameState =
        if (state.phase == Phase.BUZZED) judge(state, false) else reveal(state)

    /** Moves on. A revealed challenge is recorded in [GameState.played] first. */
    fun next(state: GameState): GameState {
        val settled = if (state.phase == Phase.REVEALED)
            // Only revealed challenges are recorded; calling next from any other phase adds
            // nothing to played.
            state.copy(played = state.played + Played(state.challenge, state.solvedBy, state.missed))
        else state
        return advance(settled)
    }

    private fun advance(state: GameState): GameState {
        when (state.phase) {
            Phase.FINALE_INTRO -> return state.copy(phase = Phase.READY)
            // This engine enters ROUND_END only after the isLastRound check below fails, so the
            // next round index is expected to exist.
            Phase.ROUND_END -> return if (state.rounds[state.roundIndex + 1].kind == RoundKind.NORMAL) {
                fresh(state, roundIndex = state.roundIndex + 1, challengeIndex = 0)
            } else {
                afterNormalRounds(state)
            }
            Phase.REVEALED -> {
                // handled below, depending on the kind of round
            }
            else -> return state
        }

        return when (state.round.kind) {
            RoundKind.FINALE -> {
                // keep going while the finale is undecided and challenges are left
                val duel = state.finale
                // A missing finale record ends the game instead of continuing.
                if (duel != null && !duel.isDecided && !state.isLastChallengeOfRound) {
                    fresh(state, challengeIndex = state.challengeIndex + 1)
                } else {
                    state.copy(phase = Phase.GAME_END)
                }
            }
            RoundKind.TIE_BREAK -> {
                // the solver goes to the finale; if the last tie-break challenge stays unsolved, the lowest
                // tied id does. Otherwise the tie-break goes on with the next challenge.
                val winner = state.solvedBy ?: if (state.isLastChallengeOfRound) state.tied.minOrNull() else null
                if (winner != null) toFinale(state, candidateId = winner)
                else fresh(state, challengeIndex = state.challengeIndex + 1)
            }
            RoundKind.NORMAL -> when {
                // reaching the target ends the game at once, even in the middle of a round
                state.isTargetReached -> state.copy(phase = Phase.GAME_END)
                !state.isLastChallengeOfRound ->
                    fresh(state, challengeIndex = state.challengeIndex + 1)
                state.isLastRound -> state.copy(phase = Phase.GAME_END)
                else -> state.copy(phase = Phase.ROUND_END)
            }
        }
    }

    private fun fresh(state: GameState, roundIndex: Int = state.roundIndex, challengeIndex: Int = state.challengeIndex): GameState =
        // Steps onto a new challenge with a clean READY state. In a tie-break every player who isn't
        // tied starts locked out.
        state.copy(
            roundIndex = roundIndex,
            challengeIndex = challengeIndex,
            phase = Phase.READY,
            buzzedPlayerId = null,
            lockedOut = if (state.rounds[roundIndex].kind == RoundKind.TIE_BREAK) {
                // With every player tied, nobody starts locked out.
                state.players.mapTo(mutableSetOf()) { it.id } - state.tied
            } else {
                emptySet()
            },
            solvedBy = null,
            missed = emptyList(),
        )

    // After the last normal round: a single leader goes straight to the finale, tied leaders go to the
    // tie-break round if there is one.
    private fun afterNormalRounds(state: GameState): GameState {
        val leaders = state.leaders.map { it.id }
        val tieRoundIndex = state.rounds.indexOfFirst { it.kind == RoundKind.TIE_BREAK }
        return if (leaders.size == 1 || tieRoundIndex < 0) {
            // Without a tie-break round, tied leaders are resolved by taking the first in leaders
            // order. An empty leaders list makes first() throw NoSuchElementException.
            toFinale(state, candidateId = leaders.first())
        } else {
            fresh(state.copy(tied = leaders.toSet()), tieRoundIndex, 0)
        }
    }

    // Jumps to the finale round with [candidateId] as candidate; a game without a finale round simply ends.
    private fun toFinale(state: GameState, candidateId: Int): GameState {
        val finaleRoundIndex = state.rounds.indexOfFirst { it.kind == RoundKind.FINALE }
        if (finaleRoundIndex < 0) return state.copy(phase = Phase.GAME_END)
        val finale = Finale(candidateId = candidateId)
        // The phase is overridden after fresh() because fresh() always sets READY. FINALE_INTRO
        // then moves to READY on the next call. Clearing tied keeps the tie-break set from leaking
        // into the finale.
        return fresh(state.copy(tied = emptySet(), finale = finale), finaleRoundIndex, 0)
            .copy(phase = Phase.FINALE_INTRO)
    }

    /** Players by descending score, each paired with its rank; equal scores share a rank. */
    fun ranking(state: GameState): List<Pair<Int, Player>> {
        val sorted = state.players.sortedByDescending { it.score }
        // Competition ranking: every player takes one plus the index of the first player with the
        // same score, so scores 10, 10, 7 give ranks 1, 1, 3.
        return sorted.map { player -> (sorted.indexOfFirst { it.score == player.score } + 1) to player }
    }
}
