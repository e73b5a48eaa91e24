package at.tessera.buzzr

import android.util.Log

import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.room.RoomGone
import at.tessera.buzzr.room.RoomLink

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Poll interval while no game runs. */
private const val ROOM_INTERVAL = 3_000L

/** Slower poll interval while a game runs. */
private const val ROOM_ON_LIST = 20_000L

/**
 * Hold the room: poll its members and act on them until the room is gone.
 * While there is no game, each tick also recounts, sends corrections and says
 * members' own lines. A gone room clears what was kept of it and, without a
 * game, opens a room of our own; during a game it only leaves a notice.
 */
internal suspend fun GameViewModel.holdRoom(room: RoomLink) {
    val client = RoomClient(room)
    while (true) {
        try {
            val list = client.members()
            seat(list)
            // The game is re-read before each step, so a game starting mid-tick stops the rest.
            if (_game.value == null) {
                recountFor(room, list)
            }
            if (_game.value == null) {
                sendCorrections()
            }
            fetchAvatars(client, list)
            fetchNameClips(client, room, list)
            if (_game.value == null) {
                list.filter { it.ownLine }.forEach { member ->
                    val seatName = seatOf(member)
                    if (seatName != null) {
                        sayOwnLine(room, member, seatName, false)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must pass through; otherwise the catch-all below would log it and keep
            // polling after the scope ended.
            throw e
        } catch (gone: RoomGone) {
            keptRoom.edit().clear().apply()
            if (FirstStart.returnsToChoice(account.value != null, _game.value != null || _practising.value)) {
                welcomeJob?.cancel()
                idleJob?.cancel()
                voice.stop()
                _welcome.value = Welcome.CHOOSE
            }
            login?.signOut(false)
            heldSeat = null
            _setup.update { it.copy(room = null, members = emptyMap()) }
            if (_game.value == null) {
                openOwnRoom()
            } else {
                _notice.value = gone.message
            }
            // A gone room ends the hold; nothing polls it again.
            return
        } catch (e: Exception) {
            // Any other failure only skips this tick; polling resumes after the usual delay.
            Log.w("buzzr-heard", "room: ${e.message}")
        }
        // 3 s between polls without a game, 20 s during one.
        delay(if (_game.value == null) ROOM_INTERVAL else ROOM_ON_LIST)
    }
}
