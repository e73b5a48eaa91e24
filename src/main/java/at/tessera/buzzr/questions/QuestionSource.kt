package at.tessera.buzzr.questions

import at.tessera.buzzr.game.Challenge

/** Where trivia questions come from. */
interface QuestionSource {
    /** Fetches [count] questions. */
    suspend fun questions(count: Int): List<Challenge.Trivia>
}
