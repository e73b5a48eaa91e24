/*
 * Manages Bluetooth LE buzzers: it scans for devices that advertise the buzzer service, keeps one
 * Link per connected address, and publishes connection state in linked, scan results in nearby and
 * presses in events. connect records the address in KnownBuzzers and opens a Link. Each Link's
 * GATT callback starts setUp, which holds gattLock while it discovers services, reads and parses
 * the info characteristic and enables event notifications, one awaitOp at a time. Callbacks
 * complete the single pending deferred, so every GATT operation must go through awaitOp while
 * gattLock is held. Notifications pass through SeqFilter before they become BuzzEvents, and the
 * requested LED role is kept in wanted and sent again after every reconnect.
 */
package at.tessera.buzzr.buzzer.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import at.tessera.buzzr.buzzer.BuzzEvent
import at.tessera.buzzr.buzzer.BuzzerProtocol
import at.tessera.buzzr.buzzer.BuzzerSource
import at.tessera.buzzr.buzzer.LedRole
import at.tessera.buzzr.buzzer.SeqFilter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lint's permission check is off for the whole class; the entry points that start scans or
 * connections (reconnectKnown, startScan, connect) check hasPermissions and isEnabled themselves.
 */
@SuppressLint("MissingPermission")
/**
 * BLE side of [BuzzerSource]. Owns one [Link] per saved buzzer: scan, connect, read the buzzer's
 * description, turn presses into [BuzzEvent]s, and let [show] put an LED role onto the buzzer's
 * leds. A lost link reconnects on its own (connectGatt with autoConnect) until [forget] or [close].
 */
class BleBuzzers(context: Context, private val scope: CoroutineScope) : BuzzerSource {

    /** A connected, described buzzer. */
    data class Linked(
        val address: String,
        val name: String,
        val connected: Boolean = false,
        val info: BuzzerProtocol.Info? = null,
        val problem: String? = null,
    )

    /** A buzzer seen in the current scan (pairing mode is read from its manufacturer record). */
    data class Seen(val address: String, val name: String, val pairing: Boolean, val rssi: Int)

    /**
     * The application context is kept so that this long-lived object does not hold on to a
     * shorter-lived context.
     */
    private val context = context.applicationContext
    /**
     * Null on devices without Bluetooth; every use goes through a safe call, so with no adapter
     * the scan and connect calls simply return.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Holds address-to-name entries; connect adds them, forget removes them and reconnectKnown
     * replays them.
     */
    private val known = KnownBuzzers(this.context)

    /**
     * changed emits with tryEmit from the GATT callback; with 32 extra slots and DROP_OLDEST, a
     * lagging collector loses the oldest buffered presses instead of blocking the callback.
     */
    private val _events = MutableSharedFlow<BuzzEvent>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<BuzzEvent> = _events

    /**
     * Keyed by address; connect creates each entry with connected=false, update changes it and
     * forget removes it.
     */
    private val _linked = MutableStateFlow<Map<String, Linked>>(emptyMap())
    val linked: StateFlow<Map<String, Linked>> = _linked

    /**
     * Replaced as a whole on each scan result and kept sorted strongest signal first; stopScan
     * empties it.
     */
    private val _nearby = MutableStateFlow<List<Seen>>(emptyList())
    val nearby: StateFlow<List<Seen>> = _nearby

    /**
     * At most one Link per address, because connect checks containsKey; only forget and close
     * remove entries.
     */
    private val links = mutableMapOf<String, Link>()

    fun isAvailable(): Boolean = adapter != null

    fun isEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * From Android 12 on, both scan and connect permissions are required; before that, fine
     * location alone.
     */
    fun hasPermissions(): Boolean = PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Reconnect everything previously known. */
    fun reconnectKnown() {
        // Returns silently when permissions or Bluetooth are missing, so it can be called again
        // later.
        if (!hasPermissions() || !isEnabled()) return
        // connect skips addresses that already have a Link, so repeated calls do not open
        // duplicate connections.
        known.all().forEach { (address, name) -> connect(address, name) }
    }

    // region scanning

    private var scanning: ScanCallback? = null

    /** Scans for devices that advertise the buzzer service. */
    fun startScan() {
        // A non-null scanning means a scan is running, so a second call does nothing; onScanFailed
        // clears it so a later call can retry.
        if (scanning != null || !hasPermissions() || !isEnabled()) return
        val scanner = adapter?.bluetoothLeScanner ?: return
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = seen(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { seen(it) }
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
                // Only the running flag is reset here; nearby keeps its last entries until
                // stopScan.
                scanning = null
            }
        }
        scanning = callback
        // The service UUID filter means only buzzers reach seen; low-latency mode spends battery
        // for the fast discovery awaitPressed relies on.
        scanner.startScan(
            listOf(
                ScanFilter.Builder().setServiceUuid(ParcelUuid(BuzzerProtocol.SERVICE)).build(),
            ),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback,
        )
    }

    fun stopScan() {
        val callback = scanning ?: return
        scanning = null
        // With permissions revoked or Bluetooth off, the stop call is skipped, but the flag and
        // the list are still reset.
        if (hasPermissions() && isEnabled()) adapter?.bluetoothLeScanner?.stopScan(callback)
        _nearby.value = emptyList()
    }

    private fun seen(result: ScanResult) {
        val record = result.scanRecord
        val address = result.device.address
        // The name falls back from the advertised name to the device name to "Buzzer"; a missing
        // scan record passes null to isPairing.
        val device = Seen(
            address = address,
            name = record?.deviceName ?: result.device.name ?: "Buzzer",
            pairing = BuzzerProtocol.isPairing(record?.getManufacturerSpecificData(0xFFFF)),
            rssi = result.rssi,
        )
        // Replaces any older entry for the address and re-sorts. Example: A at -70 and B at -60,
        // then A at -50, gives [A(-50), B(-60)].
        _nearby.update { current -> (current.filterNot { it.address == address } + device).sortedByDescending { it.rssi } }
    }

    /**
     * Scan until a buzzer in pairing mode that is not in [taken] shows up. Returns null when none
     * turns up within [timeoutMillis].
     */
    suspend fun awaitPressed(taken: Set<String>, timeoutMillis: Long = PRESS_WAIT_MILLIS): Seen? {
        // If a scan is already running this does nothing, yet the finally block still stops it.
        startScan()
        return try {
            withTimeoutOrNull(timeoutMillis) {
                // The outer first waits until some list holds a match; the inner first then picks
                // the strongest match. Example: pairing buzzers at -40 and -75 return the one at
                // -40.
                nearby.first { found -> found.any { it.pairing && it.address !in taken } }
                    .first { it.pairing && it.address !in taken }
            }
        } finally {
            // Runs on a match, on timeout and on cancellation, so the scan always ends and nearby
            // is emptied.
            stopScan()
        }
    }

    // endregion

    // region linking

    fun connect(address: String, name: String) {
        if (!hasPermissions() || !isEnabled()) return
        // Recorded even when a Link already exists, so the stored name follows the latest call.
        known.put(address, name)
        // A second connect for the same address opens no second GATT and leaves its linked entry
        // untouched.
        if (links.containsKey(address)) return
        val device = adapter?.getRemoteDevice(address) ?: return
        // The entry appears as not connected before any connection exists, and setUp later fills
        // in info.
        _linked.update { it + (address to Linked(address, name)) }
        // The first attempt connects directly; reconnects after a drop use autoConnect=true from
        // the disconnect handler.
        links[address] = Link(device, name).also { it.open(autoConnect = false) }
    }

    fun forget(address: String) {
        known.remove(address)
        // Closing marks the Link closed, which stops the reconnect loop in its callback.
        links.remove(address)?.close()
        _linked.update { it - address }
    }

    /** Show [role] on a linked buzzer's leds once it is connected and described. */
    fun show(address: String, role: LedRole) {
        // Unknown addresses are ignored; the role is kept and applied once the Link is described.
        links[address]?.show(role)
    }

    /** Ask a linked buzzer to identify itself. */
    fun identify(address: String) {
        // Goes through the write queue, so it is dropped while the Link has no gatt.
        links[address]?.write(BuzzerProtocol.identify())
    }

    /**
     * Leaves linked and known as they are, so only the links themselves are gone.
     */
    fun close() {
        stopScan()
        links.values.forEach { it.close() }
        links.clear()
    }

    private fun update(address: String, change: (Linked) -> Linked) {
        // mapValues only changes an existing key, so a late callback for a forgotten address
        // cannot add it back.
        _linked.update { map -> map.mapValues { (key, value) -> if (key == address) change(value) else value } }
    }

    /** One buzzer connection: GATT lifecycle, ordered gatt operations, seq filtering. */
    private inner class Link(private val device: BluetoothDevice, private val name: String) {
        /**
         * Copied once so that logging and the linked keys still work after gatt has been dropped.
         */
        val address: String = device.address

        /**
         * The current connection; open replaces it, and close or a disconnect sets it to null.
         */
        var gatt: BluetoothGatt? = null
        /**
         * Set only at the end of a successful setUp and cleared on disconnect; sendWanted sends
         * nothing while it is null.
         */
        var info: BuzzerProtocol.Info? = null
        /**
         * Program id last sent, 0 for stop; sendWanted skips a write when the new id equals it, and
         * it is reset on disconnect and setup so the next role is sent again.
         */
        var shown: Int? = null
        /**
         * The last role passed to show; it survives reconnects so setUp can send it again.
         */
        var wanted: LedRole? = null

        // Serialises setup and writes; only one gatt operation may be in flight.
        val gattLock = Mutex()
        /**
         * The one deferred that callbacks complete; awaitOp sets it before starting an operation
         * and clears it afterwards.
         */
        var pending: CompletableDeferred<ByteArray?>? = null

        /**
         * One filter per Link, kept across reconnects, so sequence numbers are checked per buzzer.
         */
        private val seq = SeqFilter()
        /**
         * Set only by close and never reset; open and the disconnect handler both check it.
         */
        private var closed = false

        fun open(autoConnect: Boolean) {
            if (closed) return
            // TRANSPORT_LE makes dual-mode devices connect over LE.
            gatt = device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
        }

        fun close() {
            closed = true
            gatt?.let { it.disconnect(); it.close() }
            gatt = null
        }

        private val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                when {
                    // Only a successful connect starts setUp; any failure status falls into the
                    // next branch.
                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> setUp(gatt)

                    newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS -> {
                        Log.i(TAG, "$address disconnected ($status)")
                        // Completes a waiting awaitOp with null right away, so the queue does not
                        // sit out the full timeout.
                        finish(null)
                        info = null
                        shown = null
                        update(address) { it.copy(connected = false) }
                        gatt.close()
                        // Cleared only if this is still the Link's current connection.
                        if (this@Link.gatt === gatt) this@Link.gatt = null
                        // close sets closed first, so a forgotten buzzer is not reopened here.
                        if (!closed) open(autoConnect = true) // reconnects on its own when the buzzer returns
                    }
                }
            }

            // The MTU outcome is ignored; any status completes with an empty array.
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = finish(ByteArray(0))

            // An empty array means success and null means failure, the convention all the
            // callbacks share.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                finish(if (status == BluetoothGatt.GATT_SUCCESS) ByteArray(0) else null)

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) = finish(if (status == BluetoothGatt.GATT_SUCCESS) value else null)

            @Deprecated("Before Android 13")
            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // From Android 13 on, the value-passing overload delivers the result, so this one
                // returns to avoid completing twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                @Suppress("DEPRECATION")
                finish(if (status == BluetoothGatt.GATT_SUCCESS) characteristic.value else null)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) = finish(if (status == BluetoothGatt.GATT_SUCCESS) ByteArray(0) else null)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                finish(if (status == BluetoothGatt.GATT_SUCCESS) ByteArray(0) else null)

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) = changed(characteristic, value)

            @Deprecated("Before Android 13")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                // Same guard as for reads: on Android 13 and later only the value-passing overload
                // reports changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                @Suppress("DEPRECATION")
                characteristic.value?.let { changed(characteristic, it) }
            }
        }

        /** Discover, read and describe a freshly connected buzzer. */
        private fun setUp(gatt: BluetoothGatt) = scope.launch {
            // Launched in scope so the callback thread is not blocked; the lock keeps writes from
            // interleaving with setup.
            gattLock.withLock {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // Its result is not checked, so setup goes on even if the MTU request fails.
                awaitOp { gatt.requestMtu(MTU) }

                // Every failure goes through fail, whose disconnect triggers the disconnect
                // handler and, with it, an autoConnect retry.
                if (awaitOp { gatt.discoverServices() } == null) return@withLock fail(gatt, "Dienste nicht gefunden.")
                val service = gatt.getService(BuzzerProtocol.SERVICE) ?: return@withLock fail(gatt, "Das Gerät ist kein buzzr-Buzzer.")
                val infoCharacteristic = service.getCharacteristic(BuzzerProtocol.INFO)
                val event = service.getCharacteristic(BuzzerProtocol.EVENT)
                // COMMAND is only used by write, but its absence already rejects the buzzer here.
                if (infoCharacteristic == null || event == null || service.getCharacteristic(BuzzerProtocol.COMMAND) == null) {
                    return@withLock fail(gatt, "Dem Buzzer fehlt ein Teil des Protokolls.")
                }

                val json = awaitOp { gatt.readCharacteristic(infoCharacteristic) }
                    ?: return@withLock fail(gatt, "Die Beschreibung des Buzzers ließ sich nicht lesen.")
                // A Refused result carries its own message, which becomes the linked entry's
                // problem.
                val parsed = when (val result = BuzzerProtocol.parseInfo(json)) {
                    is BuzzerProtocol.Parsed.Ok -> result.value
                    is BuzzerProtocol.Parsed.Refused -> return@withLock fail(gatt, result.reason)
                }

                // This only enables delivery on the phone; the descriptor write below asks the
                // buzzer to send notifications.
                gatt.setCharacteristicNotification(event, true)
                val config = event.getDescriptor(BuzzerProtocol.CLIENT_CONFIG)
                    ?: return@withLock fail(gatt, "Der Buzzer meldet keine Tastendrücke.")
                // The Android 13 branch compares the returned status code, while the older call
                // already returns a Boolean.
                awaitOp {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(config)
                    }
                } ?: return@withLock fail(gatt, "Der Buzzer meldet keine Tastendrücke.")

                // info is set only after every step has succeeded, so sendWanted never writes to a
                // half-set-up link.
                info = parsed
                shown = null
                update(address) { it.copy(connected = true, info = parsed, problem = null) }
                Log.i(TAG, "$address connected: ${parsed.name} ${parsed.firmware}, ${parsed.buttons.size} buttons, ${parsed.programs.size} programs")
            }
            // Runs after the lock is released; after a failed setup info is null and nothing is
            // sent.
            sendWanted() // re-send the wanted role to the fresh link
        }

        /**
         * Does not close gatt itself; the disconnect callback closes it and reopens the Link.
         */
        private fun fail(gatt: BluetoothGatt, problem: String) {
            Log.w(TAG, "$address: $problem")
            update(address) { it.copy(connected = false, problem = problem) }
            gatt.disconnect()
        }

        fun show(role: LedRole) {
            wanted = role
            sendWanted()
        }

        private fun sendWanted() {
            // Called before setUp has finished, this returns early; setUp calls it again once info
            // is set.
            val role = wanted ?: return
            val current = info ?: return
            // A role with no matching program gives 0, which no program has and which sends stop;
            // null in shown means nothing was sent yet, so a fresh link is told to stop as well.
            val desired = current.programFor(role)?.id ?: 0
            if (desired == shown) return
            // Updated before the write completes, so a failed write is not retried until shown is
            // reset.
            shown = desired
            write(if (desired == 0) BuzzerProtocol.stop() else BuzzerProtocol.play(desired))
        }

        /** Write a command; serialised behind every other gatt operation. */
        fun write(value: ByteArray) {
            scope.launch {
                gattLock.withLock {
                    // Read under the lock; while disconnected the command is dropped.
                    val g = gatt ?: return@withLock
                    val characteristic = g.getService(BuzzerProtocol.SERVICE)?.getCharacteristic(BuzzerProtocol.COMMAND)
                        ?: return@withLock
                    // The write result is ignored; awaitOp only keeps the next operation waiting
                    // until this one finishes or times out.
                    awaitOp {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            g.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                                BluetoothGatt.GATT_SUCCESS
                        } else {
                            @Suppress("DEPRECATION")
                            run {
                                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                characteristic.value = value
                                g.writeCharacteristic(characteristic)
                            }
                        }
                    }
                }
            }
        }

        /** Start one gatt operation and wait for its callback, bounded so a wedged stack cannot stall the queue. */
        private suspend fun awaitOp(start: () -> Boolean): ByteArray? {
            val deferred = CompletableDeferred<ByteArray?>()
            pending = deferred
            // A start that returns false gets no callback, so it returns null at once without
            // waiting.
            if (!start()) {
                pending = null
                return null
            }
            // A timeout gives null, the same as a failure: with no callback within OP_MILLIS the
            // caller sees a failed step.
            val result = withTimeoutOrNull(OP_MILLIS) { deferred.await() }
            // With pending cleared, a late callback finds nothing to complete.
            pending = null
            return result
        }

        private fun finish(value: ByteArray?) {
            // Completing an already completed deferred has no effect, and callbacks with nothing
            // pending are ignored.
            pending?.complete(value)
        }

        private fun changed(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Notifications from other characteristics are ignored.
            if (characteristic.uuid != BuzzerProtocol.EVENT) return
            val event = BuzzerProtocol.parseEvent(value) ?: return
            val kind = event.kind ?: return // a press kind we do not know
            // Repeated or stale sequence numbers are dropped, so a resent notification counts
            // once.
            if (!seq.isNew(event.seq)) return
            // tryEmit never suspends; with the buffer full, the oldest event is dropped.
            _events.tryEmit(BuzzEvent(buzzerId = address, button = event.button, kind = kind))
        }
    }

    // endregion

    companion object {
        private const val TAG = "BleBuzzers"

        /** How long [awaitPressed] waits by default. */
        const val PRESS_WAIT_MILLIS = 30_000L

        /** MTU requested after connecting. */
        private const val MTU = 185

        /** Bounds every gatt operation. */
        private const val OP_MILLIS = 5_000L

        /** Runtime permissions needed for scanning and connecting. */
        val PERMISSIONS: List<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
    }
}
