package at.tessera.buzzr.ui

import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.room.RoomClient
import at.tessera.buzzr.skipToSetup
import at.tessera.buzzr.startApp
import at.tessera.buzzr.tap
import at.tessera.buzzr.texts
import at.tessera.buzzr.type
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A new account made on the first start's choice signs in with the passkey the phone's holder (a
 * stand-in) makes, and the host switches ranks on the setup screen's account card.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun aNewAccountSignsInWithItsPasskeyAndTheHostSwitchesRanksOffAndOnAgain() {
        val activity = startApp().get()
        val vm = ViewModelProvider(activity)[GameViewModel::class.java]
        activity.tap("Create @handle")
        awaitMain { "Konto anlegen" in activity.texts() }
        activity.type("fenja")
        awaitMain { "@fenja.tessera.at ist frei." in activity.texts() }
        activity.tap("Konto anlegen")
        awaitMain { vm.account.value?.handle == "fenja.tessera.at" }
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.skipToSetup()

        fun host() = runBlocking { RoomClient(vm.setup.value.room!!).members().single { it.name == "fenja" } }
        for ((choice, ranked) in listOf("Ja" to true, "Nein" to false, "Ja" to true)) {
            activity.tap(choice)
            awaitMain { "Bestätigen" in activity.texts() && !vm.consentBusy.value }
            activity.tap("Bestätigen")
            // "Ja" shows while the host is not ranked.
            awaitMain(30, shown = { activity.texts() }) {
                vm.hostRanked.value == ranked && host().ranked == ranked && ("Ja" in activity.texts()) != ranked
            }
        }
    }
}
