package at.tessera.buzzr.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import at.tessera.buzzr.game.Player

/** The gold of titles and badges: the scheme's primary. */
val gold = Color(0xFFE8C36A)

/** The app's dark colour scheme. */
private val Scheme = darkColorScheme(
    primary = gold,
    onPrimary = Color(0xFF1B1608),
    secondary = Color(0xFF8FB8FF),
    onSecondary = Color(0xFF07162E),
    background = Color(0xFF101114),
    onBackground = Color(0xFFEDEDEF),
    surface = Color(0xFF101114),
    onSurface = Color(0xFFEDEDEF),
    surfaceVariant = Color(0xFF22242A),
    onSurfaceVariant = Color(0xFFB9BBC2),
    error = Color(0xFFFFB4A8),
)

/** Player colours, picked by index. */
val PlayerColors = listOf(
    Color(0xFFE69F00),
    Color(0xFF009E73),
    Color(0xFF56B4E9),
    Color(0xFFF0E442),
    Color(0xFFCC79A7),
    Color(0xFF0072B2),
    Color(0xFFD55E00),
    Color(0xFFBBBBBB),
)

/**
 * player.color is used as a palette index and wrapped like any other.
 */
fun playerColor(player: Player): Color = paletteColor(player.color)

/**
 * Wraps around the eight colours: index 9 gives the second.
 */
fun paletteColor(index: Int): Color = PlayerColors[index % PlayerColors.size]

/** Dark ink or white, whichever reads on a slot wearing this colour. */
fun onPlayerColor(background: Color): Color {
    // Weighted toward green: pure yellow scores 0.93 and gets dark ink, pure blue 0.07 and gets
    // white.
    val luminance = 0.2126f * background.red + 0.7152f * background.green + 0.0722f * background.blue
    return if (luminance > 0.45f) Color(0xFF111111) else Color.White
}

@Composable
fun BuzzrTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Scheme,
        content = content,
    )
}
