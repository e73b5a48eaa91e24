/*
 * Holds one mutable moving mark: position, velocity, radius, and a life starting at 1.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.music.OnBeat

internal class Mote(
    val kind: OnBeat,
    var x: Float,
    var y: Float,
    var vx: Float = 0f,
    var vy: Float = 0f,
    var r: Float = 0f,
    var life: Float = 1f,
    val tone: Float = 0f,
    val turn: Float = 0f,
)
