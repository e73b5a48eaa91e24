package at.tessera.buzzr

import at.tessera.buzzr.host.FirstStart

// Buzzr says the turn's lines one after the other, then the game goes on as the turn says.
internal suspend fun GameViewModel.takeTurn(turn: FirstStart.Turn, name: String) {
    for (lines in turn.says) sayInFront { buzzr.say(lines, name) }
    // STAY keeps the welcome open on its choice; only SETUP and PRACTICE move on.
    when (turn.then) {
        FirstStart.Then.STAY -> _welcome.value = Welcome.CHOOSE
        FirstStart.Then.SETUP -> finishWelcome()
        FirstStart.Then.PRACTICE -> startPractice()
    }
}
