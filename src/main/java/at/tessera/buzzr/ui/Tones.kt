package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import at.tessera.buzzr.music.Genre

/**
 * The genre's palette as ready Compose colors, blended by track position.
 */
internal class Tones(genre: Genre) {
    val colors: List<Color> = genre.palette.map { Color(it) }

    fun at(place: Float, alpha: Float = 1f): Color {
        val p = place.coerceIn(0f, 1f) * (colors.size - 1)
        // Capped at size - 2 so place 1 blends the last pair at full weight; needs at least two
        // colours.
        val i = p.toInt().coerceAtMost(colors.size - 2)
        return lerp(colors[i], colors[i + 1], p - i).copy(alpha = alpha.coerceIn(0f, 1f))
    }
}
