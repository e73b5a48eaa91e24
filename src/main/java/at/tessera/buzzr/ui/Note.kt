/*
 * Immutable record of a note's position, pace, size and Compose colour.
 */
package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Color

internal class Note(
    val x: Float,
    val y: Float,
    val pace: Float,
    val size: Float,
    val color: Color,
)
