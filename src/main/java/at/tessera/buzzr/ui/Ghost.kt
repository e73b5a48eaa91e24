/*
 * Holds a position and scale fixed at creation, plus a mutable age that starts at zero.
 */
package at.tessera.buzzr.ui

internal class Ghost(val x: Float, val y: Float, val scale: Float) {
    var age = 0f
}
