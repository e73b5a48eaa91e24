/*
 * A particle whose position, velocity and age can change, while its lifespan and colour stay
 * fixed.
 */
package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Color

internal class Spark(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val life: Float,
    val color: Color,
) {
    var age = 0f
}
