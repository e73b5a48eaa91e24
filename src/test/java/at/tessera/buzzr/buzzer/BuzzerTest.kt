/*
 * Drives GameViewModel's Bluetooth buzzer handling end to end, with Robolectric's Bluetooth
 * shadows acting as the buzzer. setUp grants the Bluetooth permissions, switches the adapter on
 * and seats two players. pairAnn starts pairing, feeds an advertisement to the scan callbacks the
 * model has registered, and answers the GATT connection the model then opens with the buzzer's
 * services; armAnn pairs and then starts a round. Tests push notifications and connection changes
 * through the shadowed GATT callback and check the model's state and the last bytes written to the
 * buzzer, so each step must wait for the model's previous one. The last test calls the protocol's
 * parsers directly.
 */
package at.tessera.buzzr.buzzer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.awaitMain
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import at.tessera.buzzr.game.Phase
import at.tessera.buzzr.previewsLast30Seconds
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Bluetooth buzzers through the model, with Robolectric's Bluetooth shadows playing the buzzer. */
@RunWith(RobolectricTestRunner::class)
class BuzzerTest {
    /**
     * Every shadow lookup is keyed by this address: the advertised device, the GATT objects gatt()
     * reads, and the model's buzzerOf binding checked in pairAnn.
     */
    private val address = "AA:BB:CC:DD:EE:01"
    /**
     * Served as the INFO characteristic's value. Its programs map roles to ids, so the tests
     * expect play(1) when armed, play(2) on a buzz and play(4) on a wrong answer; the protocol
     * test reads program 4 back for LedRole.WRONG.
     */
    private val description = """{"v":1,"name":"Buzzer Rot","fw":"1.2","leds":1,
        "buttons":[{"id":0,"name":"Buzz","kinds":["down"]}],
        "programs":[{"id":1,"role":"armed"},{"id":2,"role":"buzzed"},{"id":3,"role":"right"},{"id":4,"role":"wrong"}]}"""
    private lateinit var adapter: BluetoothAdapter
    private lateinit var vm: GameViewModel
    /**
     * Kept as one object so the characteristic added to the service, allowed to notify and passed
     * to onCharacteristicChanged is the same instance the model subscribed to.
     */
    private val event = BluetoothGattCharacteristic(BuzzerProtocol.EVENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    @Before
    fun setUp() {
        // Gives every preview a length, so the round's playback can run under Robolectric.
        previewsLast30Seconds()
        val app = RuntimeEnvironment.getApplication()
        // Grants every permission listed in BleBuzzers.PERMISSIONS, so the model's scans and
        // connections are permitted under Robolectric.
        shadowOf(app).grantPermissions(*BleBuzzers.PERMISSIONS.toTypedArray())
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // A bare ComponentActivity serves only as the ViewModelStoreOwner, so the model is created
        // the same way the app creates it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[GameViewModel::class.java]
        vm.setListens(false)
        // Ann is added first; the press test expects buzzedPlayerId 0 for her buzzer.
        vm.addPlayer("Ann")
        vm.addPlayer("Ben")
    }

    /** The buzzer advertises itself in pairing mode to the running scan. */
    private fun advertise() {
        // The 128-bit service UUID goes in as its least significant half first, with each half
        // little-endian, so the whole UUID sits in the record in reversed byte order.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BuzzerProtocol.SERVICE.leastSignificantBits).putLong(BuzzerProtocol.SERVICE.mostSignificantBits).array()
        // The record's final three bytes are ones the protocol test shows isPairing accepting;
        // with a final 0 they would not mark pairing mode.
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf(6, -1, -1, -1, 0x62, 0x7A, 1)
        // ScanRecord.parseFromBytes is not in the public SDK surface, so it is looked up by
        // reflection and invoked as a static method with a null receiver.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        val result = ScanResult(adapter.getRemoteDevice(address), record, -50, 0L)
        // Reaches only callbacks already registered; if the scan hasn't started, the advertisement
        // is lost, so pairAnn waits for a callback first.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /**
     * After a reconnect the shadow device holds more than one GATT, and last() is the newest; the
     * drop test compares instances to detect the reconnect.
     */
    private fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /** The buzzer's services, and then its connection. */
    private fun answer(gatt: BluetoothGatt) {
        val service = BluetoothGattService(BuzzerProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(BuzzerProtocol.INFO, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { @Suppress("DEPRECATION") setValue(description.toByteArray()) },
        )
        // The CLIENT_CONFIG descriptor goes on the event characteristic, where the model looks for
        // it to subscribe to presses.
        event.addDescriptor(BluetoothGattDescriptor(BuzzerProtocol.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(event)
        service.addCharacteristic(BluetoothGattCharacteristic(BuzzerProtocol.COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // Services are made discoverable before the connection is reported, so they are in place
        // whenever the model discovers services after connecting.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(event)
        shadowOf(gatt).notifyConnection(address)
    }

    /**
     * Order is fixed: request pairing, wait for the scan, advertise, wait for the connection
     * attempt, then answer it. Between the last two steps the buzzer is bound to Ann but not yet
     * marked paired.
     */
    private fun pairAnn(): BluetoothGatt {
        vm.pairBuzzer("Ann")
        awaitMain { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        advertise()
        awaitMain { shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        // Bound, but not paired before the buzzer is ready.
        assertEquals(address, vm.setup.value.buzzerOf["Ann"])
        assertNull(vm.setup.value.pairing?.paired)
        val gatt = gatt()
        answer(gatt)
        // Waits for either outcome, a paired buzzer or pairing gone, so a failed pairing ends the
        // wait at once and the caller's asserts report it.
        awaitMain { vm.setup.value.pairing?.paired != null || vm.setup.value.pairing == null }
        return gatt
    }

    /** Ann's buzzer, paired, in a round just started: it plays the armed program. */
    private fun armAnn(): BluetoothGatt {
        val gatt = pairAnn()
        // Closing pairing leaves the buzzer bound and connected, so it can play once the game
        // starts.
        vm.cancelPairing()
        vm.startGame()
        awaitMain { vm.game.value != null }
        vm.start()
        // Arming is seen only as the command write of program 1, the armed role in description.
        awaitMain { shadowOf(gatt).latestWrittenBytes?.contentEquals(BuzzerProtocol.play(1)) == true }
        return gatt
    }

    @Test
    fun aBuzzerSeenInAScanIsPairedOnceReady() {
        pairAnn()
        assertTrue(vm.hardware.value.getValue(address).connected)
        assertEquals("Buzzer Rot", vm.hardware.value.getValue(address).info?.name)
        assertTrue(vm.setup.value.pairing?.problem == null)
    }

    @Test
    fun itsPressBuzzesForItsPlayerAndTheLightsFollow() {
        val gatt = armAnn()
        // parseEvent reads (0, 0, -1) as button 0, DOWN, 255, so these bytes are a press of button
        // 0 with 7 as the third value.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, event, byteArrayOf(0, 0, 7))
        awaitMain { vm.game.value?.phase == Phase.BUZZED }
        assertEquals(0, vm.game.value!!.buzzedPlayerId)
        awaitMain { shadowOf(gatt).latestWrittenBytes?.contentEquals(BuzzerProtocol.play(2)) == true }
        vm.judge(false)
        awaitMain { shadowOf(gatt).latestWrittenBytes?.contentEquals(BuzzerProtocol.play(4)) == true }
        // The same notification again is a resend: it buzzes no second time.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, event, byteArrayOf(0, 0, 7))
        // Checked at once, with no wait: Ben has not missed, so the wrong answer left the
        // challenge OPEN, and the repeated notification must not move it to BUZZED.
        assertEquals(Phase.OPEN, vm.game.value!!.phase)
    }

    @Test
    fun aBuzzerBackFromADropStopsTheProgramItStillPlays() {
        val gatt = armAnn()
        // Reports the link as dropped straight through the model's GATT callback, with no real
        // disconnect behind it.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // While the link is down the game ends: idle has no program, so the buzzer is to stop.
        vm.quit()
        // The model opening a fresh GATT to the same address marks its reconnect attempt.
        awaitMain { gatt() !== gatt }
        val again = gatt()
        answer(again)
        // Once the new link answers, the model writes stop(), since the quit game wants no
        // program.
        awaitMain { shadowOf(again).latestWrittenBytes?.contentEquals(BuzzerProtocol.stop()) == true }
    }

    @Test
    fun theProtocolReadsEventsAndDescriptionsAndRefusesTheRest() {
        // The third byte is read unsigned, so -1 gives 255; two bytes are too short and give null.
        assertEquals(BuzzerProtocol.Event(0, PressKind.DOWN, 255), BuzzerProtocol.parseEvent(byteArrayOf(0, 0, -1)))
        assertNull(BuzzerProtocol.parseEvent(byteArrayOf(0, 0)))
        // An unknown kind byte still gives an event, with a null kind.
        assertNull(BuzzerProtocol.parseEvent(byteArrayOf(0, 9, 1))!!.kind)
        // parseInfo returns Parsed.Ok or Parsed.Refused instead of throwing.
        val info = (BuzzerProtocol.parseInfo(description.toByteArray()) as BuzzerProtocol.Parsed.Ok).value
        assertEquals(4, info.programFor(LedRole.WRONG)?.id)
        assertNull(info.programFor(LedRole.COUNTDOWN))
        fun refused(json: String) = BuzzerProtocol.parseInfo(json.toByteArray()) is BuzzerProtocol.Parsed.Refused
        assertTrue(refused("not json"))
        // Refused in turn: no "v", a "v" of 2, and a lone button whose id is 1, not the 0 the
        // description uses.
        assertTrue(refused("""{"buttons":[{"id":0}]}"""))
        assertTrue(refused("""{"v":2,"buttons":[{"id":0}]}"""))
        assertTrue(refused("""{"v":1,"buttons":[{"id":1}]}"""))
        assertTrue(BuzzerProtocol.isPairing(byteArrayOf(0x62, 0x7A, 1)))
        assertTrue(!BuzzerProtocol.isPairing(byteArrayOf(0x62, 0x7A, 0)) && !BuzzerProtocol.isPairing(byteArrayOf(1, 2, 1)))
        // stop() is the single OP_STOP byte.
        assertArrayEquals(byteArrayOf(BuzzerProtocol.OP_STOP), BuzzerProtocol.stop())
    }
}
