/*
 * Tests shared rooms against the server that stubs/run starts, both through GameViewModel, which
 * opens its own room without being asked, and directly through RoomLink and RoomClient. Guests
 * join with joinRoom's multipart POST; the model picks them up asynchronously, so its checks wait
 * through awaitMain, some for up to 30 s. Other tests report a finished game and a ranked time and
 * read them back from the board and a profile, close a room to see the model open another, and
 * sign a host in with a passkey to step the host's consent from NONE to GAMES to FORGET by
 * delegation.
 */
package at.tessera.buzzr.room

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.joinRoom
import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.game.Played
import at.tessera.buzzr.game.Player
import at.tessera.buzzr.game.Round
import at.tessera.buzzr.net.Servers
import at.tessera.sdk.login.Delegation
import at.tessera.sdk.login.Passkey
import at.tessera.sdk.login.TesseraConfig
import at.tessera.sdk.login.TesseraIntent
import at.tessera.buzzr.host.NameClips
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Shared rooms against the room stand-in of stubs/ (started by stubs/run). */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private fun model(): GameViewModel {
        // A bare ComponentActivity serves only as the ViewModelStoreOwner.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return ViewModelProvider(activity)[GameViewModel::class.java]
    }

    @Test
    fun theOwnRoomOpensAndAJoinedGuestIsSeatedWithWhatSheBrought() {
        val vm = model()
        // The room comes from the model's own start-up, so the test waits for it.
        awaitMain { vm.setup.value.room != null }
        // A 4 by 4 black PNG is enough for an avatar.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The clip's bytes are arbitrary; the test only checks that a file for them appears.
        joinRoom(vm.setup.value.room!!, "Cleo", mapOf("avatar" to picture.toByteArray(), "name-clip" to "OggS-Cleo".toByteArray()))
        awaitMain(30) { "Cleo" in vm.setup.value.names }
        val cleo = vm.setup.value.members["Cleo"]!!
        assertEquals("Cleo", cleo.name)
        val clip = RuntimeEnvironment.getApplication().filesDir.resolve("${NameClips.DIR}/${NameClips.fileOf("Cleo")}")
        // Avatar and clip arrive separately: the avatar keyed by her member id in the model, the
        // clip as a file under filesDir named by NameClips.fileOf.
        awaitMain { cleo.id in vm.avatars.value && clip.exists() }
    }

    @Test
    fun aReportedGameShowsInTheBoardAndTheProfile() = runBlocking {
        // A room opened without a model, so the client alone reads what is reported.
        val room = RoomLink.open()
        joinRoom(room, "Cleo")
        val client = RoomClient(room)
        val cleo = client.members().single()
        val song = Challenge.Song("Himmelblau", "Lea Sand", "preview", trackId = 1001L, theme = "Pop")
        val ended = GameState(listOf(Player(0, "Cleo", 1), Player(1, "Ben")), listOf(Round("Runde", listOf(song))),
            phase = Phase.GAME_END, played = listOf(Played(song, 0)))
        // The lambdas give every song the genre "pop" and map Cleo to her member id and Ben to
        // null, since he never joined; of can return null, hence the !!.
        client.game(GameReport.of("g1", ended, { "pop" }) { if (it.name == "Cleo") cleo.id else null }!!)
        client.rank(RankTime(cleo.id, 1001L, 2300, "chart:132"))

        // With emptyList() passed, the board holds one row, Cleo's best of 2300 from the RankTime.
        val row = client.board(emptyList()).rows.single()
        assertEquals("Cleo" to 2300, row.name to row.best)
        // The row's key leads to her profile, which counts the reported game, its one solve and
        // track 1001 among her firsts.
        val profile = client.playerProfile(row.key!!)!!.profile
        assertEquals(1, profile.games)
        assertEquals(1, profile.solved)
        assertEquals(listOf(1001L), profile.firsts.map { it.trackId })
        // The reported game's "pop" genre reaches her career.
        assertEquals(1, client.members().single().career?.genres?.get("pop"))
    }

    @Test
    fun aRoomThatIsGoneMakesTheAppOpenANewOne() {
        val vm = model()
        awaitMain { vm.setup.value.room != null }
        val gone = vm.setup.value.room!!
        // The room is closed from outside the model, which must notice and open a new room.
        runBlocking { RoomClient(gone).close() }
        awaitMain(30) { vm.setup.value.room.let { it != null && it != gone } }
        // The new room must have its own code.
        assertNotEquals(gone.code, vm.setup.value.room!!.code)
    }

    @Test
    fun theHostsConsentIsRememberedThenForgotten() = runBlocking {
        val config = TesseraConfig("buzzr", "https://quizhost.example/signed-in", Servers.tessera, Servers.tessera)
        val device = """{"id":"passkey-of-dora"}"""
        // The lambda plays the device, returning the same JSON both times it is used here.
        val signIn = Passkey(config).run(TesseraIntent.CREATE, "dora.tessera.at") { device }
        // openFor seats the signed-in host as a room member; the name checked is the account's.
        val seat = RoomLink.openFor(signIn.idToken)
        val client = RoomClient(seat.room)
        assertTrue(client.members().any { it.id == seat.hostId && it.name == "dora" })
        assertEquals(Consent.NONE, client.hostConsent())

        val agent = client.buzzr()!!
        val delegation = Delegation(config)
        // Each finished delegation replaces the host's consent: the games scope gives GAMES, and
        // the forget scope then gives FORGET.
        delegation.finish(delegation.prepare(signIn.account.sub, agent, listOf(SCOPE_GAMES), GameViewModel.until(364)), device)
        assertEquals(Consent.GAMES, client.hostConsent())
        delegation.finish(delegation.prepare(signIn.account.sub, agent, listOf(SCOPE_FORGET), GameViewModel.until(1)), device)
        assertEquals(Consent.FORGET, client.hostConsent())
    }
}
