package at.tessera.buzzr

import at.tessera.buzzr.game.Challenge

/** A batch of 17 Trivia questions. */
internal suspend fun GameViewModel.triviaQuestions(): List<Challenge.Trivia> =
    questions.questions(17)
