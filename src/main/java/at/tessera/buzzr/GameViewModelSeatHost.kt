package at.tessera.buzzr

import android.util.Log
import at.tessera.buzzr.host.FirstStart
import at.tessera.buzzr.room.RoomLink
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import java.util.concurrent.CancellationException

/**
 * Meldet an und nimmt den Sitz des Hosts im Raum ein.
 */
internal suspend fun GameViewModel.seatHost(
    signIn: suspend () -> TesseraSignIn,
    login: TesseraLogin,
) {
    try {
        val signed = signIn()
        val (room, starts, known) = RoomLink.openFor(signed.idToken)
        when (arrival()) {
            FirstStart.Arrival.STEERS -> {
                useRoom(room, starts)
                val speaker = nameOf(signed.account)
                _welcome.value = Welcome.TALKING
                awaitNameClip(room, starts, speaker)
                // Nur weiter, wenn die Begrüßung inzwischen nicht beendet wurde.
                if (_welcome.value == Welcome.TALKING) {
                    val seat = FirstStart.signedIn(
                        signed.isNew,
                        known || isKnown(signed.account),
                    )
                    take(seat, speaker)
                }
            }
            // Room and starts are only held here, not used yet.
            FirstStart.Arrival.WAITS -> heldSeat = room to starts
            else -> useRoom(room, starts)
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so cancellation propagates instead of signing out and
        // reporting a room failure.
        throw e // Abbruch darf nie geschluckt werden
    } catch (e: TesseraLoginException) {
        Log.w("buzzr-heard", "sign-in: ${e.code}")
        failedSignIn(e.code, "Die Anmeldung hat nicht geklappt.")
    } catch (e: Exception) {
        Log.w("buzzr-heard", "sign-in room: ${e.message}")
        // Any other failure, including room setup, ends in signing out.
        login.signOut(false)
        // Rohe HTTP-Meldungen werden nicht angezeigt.
        failedSignIn(
            "room",
            e.message?.takeUnless { it.startsWith("HTTP") } ?: "Keine Verbindung.",
        )
    } finally {
        // Runs on every exit, including success and cancellation.
        _signingIn.value = false
    }
}
