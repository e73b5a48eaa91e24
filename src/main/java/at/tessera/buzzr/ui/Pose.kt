/*
 * Holds a look offset plus pressed and blinking flags, both false by default.
 */
package at.tessera.buzzr.ui

import androidx.compose.ui.geometry.Offset

class Pose(val look: Offset, val isPressed: Boolean = false, val isBlinking: Boolean = false)
