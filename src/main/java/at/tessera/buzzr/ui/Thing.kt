/*
 * An immutable item record: kind, position, depth, turn, spin and colour, all fixed at
 * construction.
 */
package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Color

internal class Thing(
    val kind: Kind,
    val x: Float,
    val y: Float,
    val depth: Float,
    val turn: Float,
    val spin: Float,
    val color: Color,
)
