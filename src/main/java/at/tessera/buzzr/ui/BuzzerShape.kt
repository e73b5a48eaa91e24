package at.tessera.buzzr.ui

/** Geometry of a buzzer: center, radii, top and base, cap radii and rise. */
internal class BuzzerShape(
    val cx: Float, val rx: Float, val ry: Float,
    val topY: Float, val baseY: Float,
    val capRx: Float, val capRy: Float, val rise: Float,
)
