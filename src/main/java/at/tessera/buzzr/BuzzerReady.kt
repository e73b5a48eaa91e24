package at.tessera.buzzr

import at.tessera.buzzr.buzzer.ble.BleBuzzers

// A buzzer is ready once it is connected or its link reports a problem;
// anything else is still in progress.
internal suspend fun buzzerReady(states: Map<String, BleBuzzers.Linked>, address: String): Boolean {
    val s = states[address]
    // A missing address is never ready; a reported problem counts even without a connection.
    return (s != null && s.connected) || s?.problem != null
}
