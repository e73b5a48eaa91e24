/*
 * Fetches text-choice trivia questions over HTTP and turns the JSON array reply into
 * Challenge.Trivia values. questions puts count into the request's limit and passes the body to
 * parse, which mixes each item's wrong answers with the correct one and records where the correct
 * one lands.
 */
package at.tessera.buzzr.questions

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.net.Http
import org.json.JSONArray
import org.json.JSONObject

/** Text-choice questions from the-trivia-api.com v2. */
class TriviaApiSource : QuestionSource {

    override suspend fun questions(count: Int): List<Challenge.Trivia> {
        val response = Http.get(
            "https://the-trivia-api.com/v2/questions?limit=$count&types=text_choice",
        )
        return parse(response)
    }

    companion object {
        /** The shuffle is injectable so the order of the options can be fixed. */
        fun parse(body: String, shuffle: (List<String>) -> List<String> = { it.shuffled() }): List<Challenge.Trivia> {
            val array = JSONArray(body)
            return (0 until array.length()).map { array.getJSONObject(it) }.map { item ->
                val correct = item.getString("correctAnswer")
                val wrong = item.getJSONArray("incorrectAnswers")
                // The correct answer is appended last, then shuffled; with wrong answers [A, B, C]
                // and an identity shuffle, options are [A, B, C, correct] and correctIndex is 3.
                val options = shuffle((0 until wrong.length()).map { wrong.getString(it) } + correct)
                // Underscores in the category become spaces, so "film_and_tv" reads "film and tv".
                Challenge.Trivia(
                    question = item.getJSONObject("question").getString("text"),
                    answers = options,
                    correctIndex = options.indexOf(correct),
                    category = item.optString("category").replace('_', ' '),
                )
            }
        }
    }
}
