/*
 * Compose UI for linking Bluetooth buzzers to players during game setup, driven by a
 * GameViewModel. Every pairing start goes through rememberBluetoothGate, which holds the requested
 * action until permissions are granted and Bluetooth is on. PairAllButton and PlayerBuzzer show
 * per-setup and per-player controls from SetupState and the live vm.hardware map. PairingScreen
 * renders the current Pairing as a full-screen dialog with retry, manual choice from vm.nearby and
 * connected hardware, skip and cancel, and Beacon animates its waiting, problem and paired states.
 */
package at.tessera.buzzr.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.Pairing
import at.tessera.buzzr.SetupState
import at.tessera.buzzr.buzzer.ble.BleBuzzers
import kotlinx.coroutines.delay

/**
 * Prepares Bluetooth for a pairing action: checks the permissions first and — if they're missing — asks the user for all of them in one dialog.
 * Then checks whether Bluetooth is switched on and asks for that if not. Only once both are in place is [action] carried out.
 */
@Composable
fun rememberBluetoothGate(vm: GameViewModel): (() -> Unit) -> Unit {
    // Holds the action deferred while a system dialog is open, since the launcher callbacks arrive
    // later and cannot take it as an argument; it is cleared after every outcome so an old action
    // is never run by a later result.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The result code is ignored: the callback re-checks vm.bluetoothOn itself, so the action runs
    // only if Bluetooth really ended up on, and pending is dropped either way.
    val enableBt = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (vm.bluetoothOn) { vm.bluetoothGranted(); pending.value?.invoke() }
        pending.value = null
    }
    // A single denied permission in the map counts as a refusal, and the pending action is
    // discarded.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) {
            // With permissions granted and Bluetooth already on, the action runs here; otherwise
            // pending is kept so the enable request's callback can run it afterwards.
            if (vm.bluetoothOn) { vm.bluetoothGranted(); pending.value?.invoke(); pending.value = null }
            else enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else pending.value = null
    }
    // Permissions are checked before the Bluetooth state, so a user missing both sees the
    // permission dialog first and the enable request is chained from its callback.
    return { action ->
        when {
            // The action is stored before launching because the result comes back asynchronously
            // through the callbacks above.
            !vm.bluetoothAllowed() -> { pending.value = action; permissions.launch(BleBuzzers.PERMISSIONS.toTypedArray()) }
            !vm.bluetoothOn -> { pending.value = action; enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            else -> action()
        }
    }
}

/**
 * One button that pairs buzzers for the players still without one, one after another,
 * or a note that all buzzers are linked.
 */
@Composable
fun PairAllButton(state: SetupState, vm: GameViewModel) {
    val gate = rememberBluetoothGate(vm)
    // Counts names with no key in buzzerOf; with an empty name list this is 0, so the "all
    // connected" note is shown.
    val missing = state.names.count { it !in state.buzzerOf }
    if (missing == 0) {
        Text("Alle Buzzer verbunden. Drück einen, dann leuchtet sein Platz.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The action is built at click time and only handed to the gate, which decides whether it
        // runs now or after the system dialogs.
        OutlinedButton(onClick = { gate(PairAllAction(vm)) }) {
            Text("Buzzer verbinden")
        }
        // With no buzzer linked yet a general hint is shown, otherwise the remaining count, e.g.
        // three players and one linked gives "Noch 2 ohne Buzzer."
        Text(
            if (state.buzzerOf.isEmpty()) "Echte Buzzer, einer nach dem anderen."
            else "Noch $missing ohne Buzzer.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A player's buzzer: the linked one with its live connection status,
 * or a button to link one for this player.
 */
@Composable
fun PlayerBuzzer(player: String, state: SetupState, vm: GameViewModel) {
    // Recomposes whenever the hardware map changes, so connection status updates live.
    val hardware by vm.hardware.collectAsStateWithLifecycle()
    val gate = rememberBluetoothGate(vm)
    val addr = state.buzzerOf[player]
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null address means this player has no buzzer yet, so only the gated pair button is
        // offered.
        if (addr == null) {
            OutlinedButton(onClick = { gate { vm.pairBuzzer(player) } }) { Text("Buzzer") }
            Text("Nur für $player.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            // The linked address may be missing from the hardware map; then h is null, the name
            // falls back to "Buzzer" and the status to searching.
            val h = hardware[addr]
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(h?.info?.name ?: h?.name ?: "Buzzer", fontWeight = FontWeight.Bold)
                Text(buzzerStatus(h), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Removing is not routed through the gate, so it works without Bluetooth permissions
            // or Bluetooth being on.
            OutlinedButton(onClick = { vm.unbindBuzzer(player) }) { Text("Entfernen") }
        }
    }
}

/** Human-readable connection status of an already-linked buzzer: connected, its problem, or still searching. */
fun buzzerStatus(linked: BleBuzzers.Linked?): String = when {
    // Connected is checked first, so a connected buzzer shows as connected even if a problem text
    // is still set; a null entry falls through to searching.
    linked?.connected == true -> "✓ Buzzer verbunden"
    linked?.problem != null -> "✕ ${linked.problem}"
    else -> "… sucht den Buzzer"
}

/**
 * Full-screen pairing flow for one player, in the player's colour with the contrasting ink in front.
 * Dismissable; skippable while more players are queued.
 */
@Composable
fun PairingScreen(pairing: Pairing, state: SetupState, vm: GameViewModel) {
    val nearby by vm.nearby.collectAsStateWithLifecycle()
    val hardware by vm.hardware.collectAsStateWithLifecycle()
    // indexOf gives -1 when the player is not in names, and any index outside colors falls back to
    // palette entry 0, e.g. a third player with only two colors gets colour 0.
    val playerIndex = state.names.indexOf(pairing.player)
    val bg = paletteColor(if (playerIndex in state.colors.indices) state.colors[playerIndex].toInt() else 0)
    val ink = onPlayerColor(bg)
    // pairing.paired holds the buzzer name shown in the confirmation text; its presence alone
    // marks the pairing as done.
    val paired = pairing.paired != null
    // Whether the manual buzzer list is shown; reset for each player.
    val choosing = remember(pairing.player) { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // Haptic feedback and a short beep once the buzzer is paired.
    LaunchedEffect(pairing.player, pairing.paired) {
        // Keyed on player and paired state, so the feedback fires again for each queued player
        // once their buzzer pairs, and never while waiting.
        if (pairing.paired == null) return@LaunchedEffect
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Creating a ToneGenerator can throw; then the beep is skipped while the haptic feedback
        // has already been given. Volume 70 is on the generator's 0 to 100 scale.
        val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }.getOrNull() ?: return@LaunchedEffect
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 180)
        // Waits longer than the 180 ms tone so that releasing the generator doesn't cut the tone
        // off; released also when the effect is cancelled during the wait.
        try { delay(300) } finally { tone.release() }
    }
    // Remembered so the dialog's dismiss handler and the bottom button share one action instance
    // across recompositions.
    val cancel = remember(vm) { CancelPairingAction(vm) }
    // Back press or outside tap goes through the same cancel action; usePlatformDefaultWidth =
    // false lets fillMaxSize cover the whole screen width.
    Dialog(onDismissRequest = cancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = bg,
            contentColor = ink,
        ) {
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows how many players are queued after this one.
                Text(
                    if (pairing.next.isEmpty()) "BUZZER VERBINDEN" else "BUZZER VERBINDEN · DANACH NOCH ${pairing.next.size}",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp,
                )

                // Together with the weighted spacer below, this centres the beacon and texts
                // between the header and the lower controls.
                Spacer(Modifier.weight(1f))

                Beacon(ink = ink, done = paired, problem = pairing.problem != null)

                // Paired takes precedence over a problem, so a leftover problem text is hidden
                // once a buzzer is linked.
                Text(
                    when {
                        paired -> "${pairing.player} hat einen Buzzer!"
                        pairing.problem != null -> pairing.problem
                        else -> "${pairing.player}, drück deinen Buzzer!"
                    },
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    when {
                        paired -> "„${pairing.paired}“ blinkt zur Bestätigung."
                        pairing.problem != null -> "Buzzer einschalten, nah ans Handy, dann nochmal."
                        else -> "Er blinkt, sobald er ${pairing.player} gehört."
                    },
                    modifier = Modifier.graphicsLayer { alpha = 0.8f }, textAlign = TextAlign.Center,
                )
                if (pairing.problem != null) {
                    // Retrying passes the same remaining queue, so the players after this one are
                    // still paired afterwards.
                    Button(
                        onClick = { vm.pairBuzzer(pairing.player, pairing.next) },
                        colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = bg),
                    ) { Text("Nochmal versuchen") }
                }

                Spacer(Modifier.weight(1f))

                // Manual choice when the buzzer isn't found automatically; buzzers of other players are left out
                if (!paired) {
                    // Addresses bound to other players; the current player's own address stays
                    // selectable.
                    val claimed = state.buzzerOf.filterKeys { it != pairing.player }.values.toSet()
                    // Connected buzzers first, then scan results, one entry per address
                    val mine = hardware.values.filter { it.connected && it.address !in claimed }
                        .map { BleBuzzers.Seen(it.address, it.info?.name ?: it.name, false, 0) }
                    // distinctBy keeps the first occurrence, so an address both connected and in
                    // nearby appears as the connected entry, e.g. without the "gerade gedrückt"
                    // suffix even if the scan entry had it.
                    val choices = (mine + nearby.filter { it.address !in claimed }).distinctBy { it.address }
                    if (choosing.value) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The hint sits above an empty list but the column is still shown, so
                            // the list keeps its place while scanning.
                            if (choices.isEmpty()) {
                                Text("Kein Buzzer in Reichweite. Ist er eingeschaltet?", textAlign = TextAlign.Center)
                            }
                            choices.forEach { b ->
                                TextButton(onClick = { vm.pairWith(pairing.player, b.address, b.name) }) {
                                    Text(
                                        if (b.pairing) "${b.name} · gerade gedrückt" else b.name,
                                        color = ink, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    } else {
                        // Stays open until the player changes, because the state is keyed on
                        // pairing.player.
                        TextButton(onClick = { choosing.value = true }) {
                            Text("Buzzer nicht gefunden?", color = ink)
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = cancel) {
                        // Before and after pairing the same cancel action closes the screen; only
                        // the label changes.
                        Text(if (paired) "Fertig" else "Abbrechen", color = ink)
                    }
                    Spacer(Modifier.weight(1f))
                    // Skip only while there is a next player
                    if (!paired && pairing.next.isNotEmpty()) {
                        // Hidden once paired, so a linked buzzer cannot be skipped past.
                        TextButton(onClick = remember(vm) { SkipPairingAction(vm) }) { Text("Überspringen ▶", color = ink) }
                    }
                }
            }
        }
    }
}

/**
 * A beacon with outward-travelling rings while waiting for the player's buzzer, popping to ✓
 * once it is paired. All in the foreground color ([ink]).
 */
@Composable
private fun Beacon(ink: Color, done: Boolean, problem: Boolean) {
    // Rings pulse only while waiting; a problem or success freezes the beacon.
    val pulsing = !done && !problem
    val transition = rememberInfiniteTransition(label = "beacon")
    // wave runs linearly from 0 to 1 every 1400 ms and jumps back to 0.
    val wave by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "wave",
    )
    // A damping ratio below 1 overshoots, so pop briefly exceeds 1 before settling, giving the
    // bounce.
    val pop by animateFloatAsState(if (done) 1f else 0f, spring(dampingRatio = 0.45f), label = "pop")

    Box(
        modifier = Modifier.size(200.dp).drawBehind {
            // Half the smaller side of the 200 dp box, i.e. the largest radius that fits.
            val maxR = size.minDimension / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            if (pulsing) {
                // two waves offset by half a cycle
                for (t in listOf(wave, (wave + 0.5f) % 1f)) {
                    // Rings grow from the core radius (0.45 maxR) to the edge while fading to 0;
                    // at wave 0.2 the rings sit at t 0.2 and 0.7, radii 0.56 and 0.835 maxR,
                    // alphas 0.36 and 0.135.
                    drawCircle(
                        color = ink.copy(alpha = (1f - t) * 0.45f),
                        radius = maxR * (0.45f + 0.55f * t),
                        center = center,
                        style = Stroke(width = 4.dp.toPx()),
                    )
                }
            }
            // The core shares the rings' starting radius and grows to 1.25 times it when paired, a
            // bit more during the spring overshoot.
            val core = maxR * 0.45f * (1f + 0.25f * pop)
            // A translucent fill (alpha 0.16, up to 0.26 when paired) with a full-ink outline
            // drawn over it.
            drawCircle(color = ink.copy(alpha = 0.16f + 0.1f * pop), radius = core, center = center)
            drawCircle(color = ink, radius = core, center = center, style = Stroke(width = 5.dp.toPx()))
        },
        contentAlignment = Alignment.Center,
    ) {
        // The problem state uses the large 64 sp size like success, and only the done glyph is
        // scaled from 0.6 up to 1 by pop so the check springs in.
        Text(
            when { done -> "✓"; problem -> "!"; else -> "🔘" },
            fontSize = if (pulsing) 44.sp else 64.sp, fontWeight = FontWeight.Black,
            color = ink,
            modifier = Modifier.graphicsLayer { val s = if (done) 0.6f + 0.4f * pop else 1f; scaleX = s; scaleY = s },
        )
    }
}
