/*
 * Mutable holder of a Mote list, 97 jitter floats, and scalars that start at the sentinel values
 * -1 and NaN.
 */
package at.tessera.buzzr.ui

internal class HelixState {
    val sparks = ArrayList<Mote>()
    var beats = -1
    var last = Float.NaN
    val jitter = FloatArray(97)
    var jitterAge = 1f
}
