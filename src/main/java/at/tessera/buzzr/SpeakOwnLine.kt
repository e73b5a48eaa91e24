package at.tessera.buzzr

import at.tessera.buzzr.host.Moment
import at.tessera.buzzr.room.OwnLine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Speaks a player's own line once it arrives. [asking] gets up to 2 s to deliver it; without a
 *  line (or when it cannot be used) the routine join announce plays instead if [joinedNow].
 *  Own lines take turns on [GameViewModel.ownLineTurn]: each waits for the voice to fall quiet,
 *  speaks, and then waits its own speech out before releasing the turn. */
internal suspend fun GameViewModel.speakOwnLine(
    here: () -> Boolean,
    joinedNow: Boolean,
    seat: String,
    asking: Deferred<OwnLine?>,
) {
    // Null both on timeout and when the request itself yields no line.
    val ownLine = withTimeoutOrNull(2000L) { asking.await() }
    if (ownLine == null || !here() || !withContext(Dispatchers.IO) { recordOwnLine(seat, ownLine) }) {
        // No usable line: fall back to the routine announce.
        if (joinedNow && here()) saysInSetup(Moment.PLAYER_JOINED, seat)
        return
    }
    val turn = ownLineTurn
    // Locked before try, so finally never unlocks a turn this call did not take.
    turn.lock()
    try {
        // Wait for whatever is being spoken to finish; give up after 20 s.
        withTimeoutOrNull(20000L) { voice.speaking.first { !it } } ?: return
        // State may have changed during the wait, so recheck before speaking.
        if (_game.value != null || !greeted || explaining || !here()) return
        val says = buzzr.own(ownLine.text, seat)
        _says.value = says
        voice.speak(says, ownLines.file(seat))
        idle()
        // Hold the turn until the line has been spoken, capped at 20 s.
        delay(700L)
        withTimeoutOrNull(20000L) { voice.speaking.first { !it } }
    } finally {
        turn.unlock()
    }
}
