/*
 * Holds a fixed x, y position and a mutable age starting at zero.
 */
package at.tessera.buzzr.ui

internal class Ring(val x: Float, val y: Float) {
    var age = 0f
}
