package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.host.Moment

import kotlinx.coroutines.delay

/** Counts down from five, optionally announcing the last chance first, then
 *  reveals the answer and carries on with the game. */
internal suspend fun GameViewModel.lastChance(spoken: Boolean) {
    if (spoken) comment(buzzr.say(Moment.LAST_CHANCE, ""))
    afterBuzzr(0)
    // Five ticks a second apart, so about five seconds pass before the reveal.
    for (n in 5 downTo 1) {
        _countdown.value = n
        // The lights are synced once, on the first tick.
        if (n == 5) syncLights(null)
        sfx.tick(n)
        delay(1000)
    }
    _countdown.value = null
    sfx.timeUp()
    move(GameEngine::reveal, broadcast = true)
    goOn()
}
