/*
 * Checks GameEngine's rules as pure state transitions: each call takes a GameState and returns a
 * new one, or the very same instance (hence assertSame) when the move does not apply in the
 * current phase. States are built with small helpers and then stepped through start, buzz, judge,
 * answer, award, reveal and next in the order the view model uses. The phases seen run READY,
 * OPEN, BUZZED, REVEALED, and next leads on to ROUND_END, FINALE_INTRO or GAME_END. Tie-break and
 * finale rounds are reached by revealing and stepping past a one-challenge first round.
 */
package at.tessera.buzzr.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The game's rules, stepped through [GameEngine] as the view model steps them. */
class GameEngineTest {

    /**
     * Each n gives distinct fields, so Played records compare by which song was played.
     */
    private fun song(n: Int) = Challenge.Song("Title $n", "Artist $n", "preview/$n")

    /**
     * Two players, Ann id 0 and Ben id 1, with no target unless one is given.
     */
    private fun game(
        vararg rounds: Round,
        players: List<Player> = listOf(Player(0, "Ann"), Player(1, "Ben")),
        target: Int? = null,
    ) = GameState(players, rounds.toList(), target = target)

    /**
     * The round is named after its kind and holds songs 1 to size.
     */
    private fun round(size: Int, kind: RoundKind = RoundKind.NORMAL) =
        Round(kind.name, (1..size).map(::song), kind)

    /**
     * Goes from READY to REVEALED with playerId solving; it needs a READY state, since start
     * leaves other phases unchanged.
     */
    private fun GameState.solve(playerId: Int) =
        GameEngine.judge(GameEngine.buzz(GameEngine.start(this), playerId), true)

    @Test
    fun startOpensOnlyAReadyChallenge() {
        val open = GameEngine.start(game(round(2)))
        assertEquals(Phase.OPEN, open.phase)
        val buzzed = GameEngine.buzz(open, 0)
        // start on a BUZZED state hands back the same object.
        assertSame(buzzed, GameEngine.start(buzzed))
    }

    @Test
    fun firstBuzzWinsAndLockedOutOrUnknownPlayersAreIgnored() {
        val open = GameEngine.start(game(round(2)))
        val buzzed = GameEngine.buzz(open, 1)
        assertEquals(Phase.BUZZED, buzzed.phase)
        assertEquals(1, buzzed.buzzedPlayerId)
        assertSame(buzzed, GameEngine.buzz(buzzed, 0))
        // Id 7 is no player, so the buzz is ignored.
        assertSame(open, GameEngine.buzz(open, 7))
        val locked = open.copy(lockedOut = setOf(0))
        assertSame(locked, GameEngine.buzz(locked, 0))
    }

    @Test
    fun rightAnswerScoresThePointsAtStakeAndReveals() {
        // Ann solves round one's only challenge; next gives ROUND_END and the second next opens
        // round two. There Ben's right answer scores 2, while Ann's earlier one scored 1.
        val second = GameEngine.next(game(round(1), round(1)).solve(0)).let(GameEngine::next)
        assertEquals(1, second.roundIndex)
        val solved = second.solve(1)
        assertEquals(Phase.REVEALED, solved.phase)
        assertEquals(1, solved.solvedBy)
        assertEquals(2, solved.player(1).score)
        assertEquals(1, solved.player(0).score)
    }

    @Test
    fun wrongAnswerLocksOutAndReopensUntilEveryoneMissed() {
        val open = GameEngine.start(game(round(2)))
        // Ben can still buzz, so a miss reopens the challenge instead of revealing it.
        val once = GameEngine.judge(GameEngine.buzz(open, 0), false)
        assertEquals(Phase.OPEN, once.phase)
        assertEquals(setOf(0), once.lockedOut)
        assertEquals(listOf(0), once.missed)
        assertEquals(0, once.player(0).score)
        // With both players locked out, the second miss reveals with no solver.
        val twice = GameEngine.judge(GameEngine.buzz(once, 1), false)
        assertEquals(Phase.REVEALED, twice.phase)
        assertNull(twice.solvedBy)
    }

    @Test
    fun awardMovesThePointToAPlayerWhoMissed() {
        val open = GameEngine.start(game(round(2)))
        val missed = GameEngine.judge(GameEngine.buzz(open, 0), false)
        val solved = GameEngine.judge(GameEngine.buzz(missed, 1), true)
        // Ann missed and Ben solved; awarding Ann moves the point, leaving Ann 1 and Ben 0.
        val awarded = GameEngine.award(solved, 0)
        assertEquals(0, awarded.solvedBy)
        assertEquals(1, awarded.player(0).score)
        assertEquals(0, awarded.player(1).score)
        // Ben never missed, so awarding him returns the state unchanged.
        assertSame(awarded, GameEngine.award(awarded, 1))
    }

    @Test
    fun triviaAnswerIsJudgedByItsIndex() {
        val trivia = Challenge.Trivia("Q?", listOf("a", "b", "c"), 2, "music")
        val state = GameEngine.buzz(GameEngine.start(game(Round("Quiz", listOf(trivia, trivia)))), 1)
        // Index 2 is the correct choice and scores; index 0 locks Ben out.
        assertEquals(1, GameEngine.answer(state, 2).player(1).score)
        assertEquals(setOf(1), GameEngine.answer(state, 0).lockedOut)
        val onSong = GameEngine.buzz(GameEngine.start(game(round(2))), 1)
        // answer does nothing on a song challenge.
        assertSame(onSong, GameEngine.answer(onSong, 0))
    }

    @Test
    fun revealEndsAnOpenChallengeWithoutASolver() {
        val revealed = GameEngine.reveal(GameEngine.start(game(round(2))))
        assertEquals(Phase.REVEALED, revealed.phase)
        assertNull(revealed.solvedBy)
        val buzzed = GameEngine.buzz(GameEngine.start(game(round(2))), 0)
        // reveal applies only to an OPEN challenge; a BUZZED one is returned as is.
        assertSame(buzzed, GameEngine.reveal(buzzed))
    }

    @Test
    fun nextRecordsThePlayedChallengeAndStepsThroughRounds() {
        val first = game(round(2), round(1)).solve(0)
        val second = GameEngine.next(first)
        // next records the revealed challenge with its solver and misses, then readies the next
        // challenge with lockouts cleared.
        assertEquals(listOf(Played(song(1), 0, emptyList())), second.played)
        assertEquals(1, second.challengeIndex)
        assertEquals(Phase.READY, second.phase)
        assertEquals(emptySet<Int>(), second.lockedOut)
        // Revealing the round's last challenge and stepping gives ROUND_END, not the next round at
        // once.
        val roundEnd = GameEngine.next(GameEngine.reveal(second))
        assertEquals(Phase.ROUND_END, roundEnd.phase)
        val nextRound = GameEngine.next(roundEnd)
        assertEquals(1, nextRound.roundIndex)
        assertEquals(0, nextRound.challengeIndex)
        assertEquals(Phase.GAME_END, GameEngine.next(GameEngine.reveal(nextRound)).phase)
    }

    @Test
    fun rankingSharesRanksOnEqualScores() {
        val players = listOf(Player(0, "Ann", 7), Player(1, "Ben", 10), Player(2, "Cid", 10))
        val ranks = GameEngine.ranking(game(round(1), players = players))
        // Ben and Cid share rank 1 on 10, and Ann on 7 is ranked 3, not 2.
        assertEquals(listOf(1, 1, 3), ranks.map { it.first })
        assertEquals(0, ranks.last().second.id)
    }

    @Test
    fun reachingTheTargetEndsTheGameMidRound() {
        // Target 1 is reached by Ben's first solve, so next ends the game with four challenges
        // left.
        val state = game(round(5), target = 1).solve(1)
        assertTrue(state.isTargetReached)
        assertEquals(Phase.GAME_END, GameEngine.next(state).phase)
    }

    @Test
    fun tiedLeadersPlayATieBreakWhoseSolverGoesToTheFinale() {
        val players = listOf(Player(0, "Ann", 3), Player(1, "Ben", 3), Player(2, "Cid", 1))
        val rounds = arrayOf(round(1), round(2, RoundKind.TIE_BREAK), round(5, RoundKind.FINALE))
        // Ann and Ben lead on 3: reveal, then next to ROUND_END, then next into the tie-break,
        // where only the tied players may buzz and Cid starts locked out.
        val tieBreak = GameEngine.next(GameEngine.next(GameEngine.reveal(game(*rounds, players = players))))
        assertEquals(1, tieBreak.roundIndex)
        assertEquals(setOf(0, 1), tieBreak.tied)
        assertEquals(setOf(2), tieBreak.lockedOut)
        val solved = tieBreak.solve(1)
        // Solving the tie-break scores nothing; Ben stays on 3.
        assertEquals(3, solved.player(1).score)
        val finale = GameEngine.next(solved)
        assertEquals(Phase.FINALE_INTRO, finale.phase)
        assertEquals(Finale(candidateId = 1), finale.finale)
        // The tie-break's solver becomes the finale candidate and tied is cleared.
        assertEquals(emptySet<Int>(), finale.tied)
    }

    @Test
    fun unsolvedTieBreakSendsTheLowestTiedIdToTheFinale() {
        val players = listOf(Player(0, "Ann", 1), Player(1, "Ben", 3), Player(2, "Cid", 3))
        val rounds = arrayOf(round(1), round(1, RoundKind.TIE_BREAK), round(5, RoundKind.FINALE))
        val tieBreak = GameEngine.next(GameEngine.next(GameEngine.reveal(game(*rounds, players = players))))
        // Ben and Cid are tied and nobody solves, so the lower id, Ben's 1, becomes the candidate.
        assertEquals(1, GameEngine.next(GameEngine.reveal(tieBreak)).finale?.candidateId)
    }

    @Test
    fun finaleIsDecidedAtThreeWinsAndTheCandidateBecomesChampion() {
        val players = listOf(Player(0, "Ann", 5), Player(1, "Ben", 2))
        // Ann leads alone, so no tie-break is played and the two steps reach FINALE_INTRO.
        var state = GameEngine.next(GameEngine.next(GameEngine.reveal(game(round(1), round(5, RoundKind.FINALE), players = players))))
        assertEquals(Phase.FINALE_INTRO, state.phase)
        state = GameEngine.next(state)
        // Each solve by the candidate adds one win; the third win ends the game while Ann's score
        // stays 5.
        repeat(3) { i ->
            state = state.solve(0)
            assertEquals(i + 1, state.finale?.candidateWins)
            state = GameEngine.next(state)
        }
        assertEquals(Phase.GAME_END, state.phase)
        assertEquals(5, state.player(0).score)
        assertEquals(0, state.champion?.id)
    }

    @Test
    fun aTeammatesMissInTheFinaleLeavesOnlyTheCandidate() {
        val players = listOf(Player(0, "Ann", 5), Player(1, "Ben"), Player(2, "Cid"))
        // Three steps: ROUND_END, FINALE_INTRO, then the first finale challenge.
        val finale = GameEngine.next(GameEngine.next(GameEngine.next(GameEngine.reveal(
            game(round(1), round(5, RoundKind.FINALE), players = players)))))
        val missed = GameEngine.judge(GameEngine.buzz(GameEngine.start(finale), 1), false)
        // Ben's miss locks out Cid too, who never buzzed, so only the candidate Ann can still
        // buzz.
        assertEquals(setOf(1, 2), missed.lockedOut)
        assertEquals(Phase.OPEN, missed.phase)
    }
}
