package at.tessera.buzzr.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable lambdas of the game screen, held once as singletons.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsGameScreenKt {

    // Texts of the dialog that asks before ending the game.
    val endGameTitle: @Composable () -> Unit =
        composableLambdaInstance(
            1758779111,
            false,
            @Composable { Text("Spiel beenden?") }
        ) as @Composable () -> Unit

    /**
     * False marks these lambdas as untracked: none of them captures state, so Compose need not
     * follow them for recomposition. Each value is built once and shared by every caller.
     */
    val endGameMessage: @Composable () -> Unit =
        composableLambdaInstance(
            -2105271384,
            false,
            @Composable { Text("Der Punktestand geht verloren.") }
        ) as @Composable () -> Unit

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * straight in as button content. The plain () -> Unit ones fit title and text slots instead.
     */
    val endGameButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            567224608,
            false,
            @Composable fun RowScope.() { Text("Beenden") }
        ) as @Composable RowScope.() -> Unit

    /**
     * The cast turns the instance returned by composableLambdaInstance back into a composable
     * function type. The Suppress on the object covers it.
     */
    val continuePlayingButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1429058210,
            false,
            @Composable fun RowScope.() { Text("Weiterspielen") }
        ) as @Composable RowScope.() -> Unit

    val skipButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -159397300,
            false,
            @Composable fun RowScope.() { Text("Überspringen") }
        ) as @Composable RowScope.() -> Unit

    val dissolveButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1816664097,
            false,
            @Composable fun RowScope.() { Text("Auflösen") }
        ) as @Composable RowScope.() -> Unit

    val vetoButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            243683408,
            false,
            @Composable fun RowScope.() { Text("✋ Veto – das stimmt nicht") }
        ) as @Composable RowScope.() -> Unit

    val leaderboardText: @Composable () -> Unit =
        composableLambdaInstance(
            -1896106744,
            false,
            @Composable { Text("Bestenliste") }
        ) as @Composable () -> Unit

    val closeButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1733907329,
            false,
            @Composable fun RowScope.() { Text("Schließen") }
        ) as @Composable RowScope.() -> Unit

    /**
     * Bold weight and the titleMedium style override the button's default text styling, unlike the
     * plain labels above.
     */
    val noIdeaButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            539741991,
            false,
            @Composable fun RowScope.() { Text("🤷  No idea", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        ) as @Composable RowScope.() -> Unit

    val doneButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1486510616,
            false,
            @Composable fun RowScope.() { Text("✋  Done", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        ) as @Composable RowScope.() -> Unit

    /**
     * Copy keeps every other property of displayLarge and only swaps in gold as the colour.
     */
    val finaleTitle: @Composable () -> Unit =
        composableLambdaInstance(
            687805692,
            false,
            @Composable { Text("FINALE", fontWeight = FontWeight.Black, style = MaterialTheme.typography.displayLarge.copy(color = gold)) }
        ) as @Composable () -> Unit

    val shareListButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            344656823,
            false,
            @Composable fun RowScope.() { Text("Liste teilen") }
        ) as @Composable RowScope.() -> Unit
}
