package at.tessera.buzzr.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas of the setup screen, each created once under a fixed key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SetupScreenKt` {

    /**
     * Lambdas with a RowScope receiver fill row-scoped slots such as button content, and the
     * receiver goes unused. Each key must stay unique within this object, because it identifies
     * the lambda's group in the composition.
     */
    internal val `lambda$-1592747414`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1592747414, false) @Composable { _: RowScope ->
            Text("Nochmal")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1688859721`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1688859721, false) @Composable { _: RowScope ->
            Text("Fertig")
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Lambdas without a receiver fill plain slots. None of them captures state, so one shared
     * instance serves every composition.
     */
    internal val `lambda$265380777`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(265380777, false) @Composable {
            // The 5 dp padding comes before the 42 dp size, so the mark takes a 52 dp footprint in
            // total.
            TesseraMark(Modifier.padding(5.dp).size(42.dp))
        } as Function2<Composer, Int, Unit>

    internal val `lambda$-1881142279`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1881142279, false) @Composable {
            Text("Bestenliste und Profil")
        } as Function2<Composer, Int, Unit>

    internal val `lambda$-2123840471`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2123840471, false) @Composable {
            Text("Name")
        } as Function2<Composer, Int, Unit>

    internal val `lambda$-310711425`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-310711425, false) @Composable { _: RowScope ->
            Text("Dazu")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1365621830`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1365621830, false) @Composable {
            // This text promises that switching off only pauses, that data is deleted after a
            // 90-day pause, and that immediate deletion is in the settings. Keep the wording in
            // line with the behaviour it describes.
            Text("Buzzr merkt sich, wie deine Spiele ausgehen (Datum, Platz, Punkte und die Songs, die du erkannt hast), und zeigt deine Zeiten mit deinem Namen und deinem Tessera-Profilbild in der Bestenliste, auch Spielern anderer Runden. Du erlaubst das mit deinem Passkey. Ausschalten pausiert nur: Nach 90 Tagen Pause wird gelöscht, schaltest du vorher wieder ein, ist alles wieder da. Sofort löschen kannst du jederzeit in den Einstellungen.")
        } as Function2<Composer, Int, Unit>

    internal val `lambda$-1169920525`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1169920525, false) @Composable { _: RowScope ->
            Text("◀ Platz")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1576311978`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1576311978, false) @Composable { _: RowScope ->
            Text("Platz ▶")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2000952163`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2000952163, false) @Composable {
            // The style is copied only to swap in the gold colour. The weight passed separately
            // overrides the style's own weight.
            Text(
                text = "buzzr",
                style = MaterialTheme.typography.displaySmall.copy(color = gold),
                fontWeight = FontWeight.Black,
            )
        } as Function2<Composer, Int, Unit>

    internal val `lambda$-1717865625`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1717865625, false) @Composable { _: RowScope ->
            Text("Ja")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-686824727`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-686824727, false) @Composable { _: RowScope ->
            Text("Nein")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1809733010`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1809733010, false) @Composable { _: RowScope ->
            Text("Bestätigen")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1454193388`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1454193388, false) @Composable { _: RowScope ->
            Text("Abbrechen")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-2114330885`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2114330885, false) @Composable { _: RowScope ->
            Text("Zeigen")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-983909844`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-983909844, false) @Composable { _: RowScope ->
            Text("Alles löschen, was Buzzr über meine Spiele weiß")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1314771380`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1314771380, false) @Composable { _: RowScope ->
            Text("Abmelden")
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2045344806`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2045344806, false) @Composable {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TesseraMark(Modifier.size(44.dp))
                // weight(1f) gives the column all the width left after the 44 dp mark and the 14
                // dp gap. The long description line then wraps instead of pushing the row past its
                // bounds.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Gebaut auf Tessera", fontWeight = FontWeight.Black)
                    Text(
                        "Anmelden mit Passkey, ohne Passwort. Deine richtigen Antworten liegen in deinem eigenen Space, nicht bei buzzr.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "made by sample-dev · studio.example",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } as Function2<Composer, Int, Unit>
}
