/*
 * Draws the onboarding screen: an animated BuzzrFace, the current line in a speech bubble, and
 * below it either the profile-or-guest choice or a practice spinner, depending on the Welcome
 * value passed in. State comes from four view model flows, collected with lifecycle awareness, so
 * any change there recomposes the screen, while the buttons and sign-in callbacks report back
 * through view model methods. Two effects keep the face lively: an endless blink loop and a hop
 * that restarts whenever the line's id changes. Choose is the private helper that renders the
 * sign-in and guest options.
 */
package at.tessera.buzzr.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import at.tessera.buzzr.GameViewModel
import at.tessera.buzzr.Welcome
import at.tessera.buzzr.host.Mood
import at.tessera.sdk.start.TesseraStart
import kotlinx.coroutines.delay

/**
 * Onboarding — [BuzzrFace] begrüßt selbst. Zwei Akte:
 *  - CHOOSE: sie fragt nach Profil oder Gast.
 *  - TALKING: Begrüßung, dann eine kurze Übung. Oben rechts lässt sich
 *    beides überspringen.
 */
@Composable
fun Onboarding(welcome: Welcome, vm: GameViewModel) {
    val says by vm.says.collectAsStateWithLifecycle()
    val speaking by vm.buzzrSpeaks.collectAsStateWithLifecycle()
    val arriving by vm.signingIn.collectAsStateWithLifecycle()
    val practising by vm.practising.collectAsStateWithLifecycle()

    // Lebendigkeit: Blinzeln + Hüpfer pro Botschaft.
    var blink by remember { mutableStateOf(false) }
    // Keyed on Unit, so the loop starts once and runs for as long as Onboarding stays in
    // composition. It gives a 120 ms blink in every 3520 ms cycle (3400 + 120).
    LaunchedEffect(Unit) {
        while (true) {
            delay(3400)
            blink = true
            delay(120)
            blink = false
        }
    }
    val hop = remember { Animatable(0f) }
    val saysId = says?.id
    // Each time the id changes, including the first composition and changes to or from null, hop
    // jumps to -1 and springs back to 0. With a damping ratio of 0.35 it overshoots, so the face
    // bobs. Keying on the id rather than the whole line means a new line object with the same id
    // does not restart the hop.
    LaunchedEffect(saysId) {
        hop.snapTo(-1f)
        hop.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 400f))
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(36.dp))
            BuzzrFace(says?.mood ?: Mood.SMIRK, speaking,
                Modifier.width(150.dp).graphicsLayer {
                    // At hop = -1 the face is raised by 10 dp and tilted by -6 degrees. Both
                    // values shrink linearly toward zero as the spring settles, and follow its
                    // overshoot past zero.
                    translationY = hop.value * 10.dp.toPx()
                    rotationZ = hop.value * 6f
                },
                // Feste Blickrichtung, Blinzeln kommt aus dem Effekt oben.
                pose = { Pose(Offset(0f, 0.5f), isBlinking = blink) })

            // Eine Zeile genügt — kein Verlauf im Onboarding.
            Box(Modifier.fillMaxWidth().heightIn(min = 96.dp),
                contentAlignment = Alignment.TopCenter) {
                // When says is null, no bubble is drawn, but the surrounding box still keeps its
                // 96 dp minimum height, so the content below does not jump. Because contentKey is
                // the id, a transition plays only when the id changes: the new bubble fades in and
                // springs up from 70 % scale while the old one fades out over 120 ms.
                says?.let { line ->
                    AnimatedContent(targetState = line, label = "line",
                        contentKey = { it.id },
                        transitionSpec = {
                            (fadeIn(tween(160)) +
                                scaleIn(spring(dampingRatio = 0.5f, stiffness = 400f),
                                    initialScale = 0.7f)) togetherWith
                                fadeOut(tween(120))
                        },
                    ) { shown ->
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = Color(0xF21B1C22),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            Text(shown.line, Modifier.padding(16.dp),
                                style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // In TALKING with no practice running, nothing is shown here.
            when (welcome) {
                Welcome.CHOOSE -> Choose(vm, arriving)
                // Während der Übung ein Ladekreis.
                Welcome.TALKING -> if (practising) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }
        }
        if (welcome == Welcome.TALKING) {
            // One button covers both phases. While practising it skips the practice; otherwise it
            // skips the greeting.
            TextButton(
                onClick = { if (practising) vm.skipPractice() else vm.skipWelcome() },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            ) { Text("Überspringen") }
        }
    }
}

/** Auswahl: Profil (Tessera-Anmeldung) oder Gast. */
@Composable
private fun Choose(model: GameViewModel, arriving: Boolean) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Profil oder Gast?",
            style = MaterialTheme.typography.headlineSmall.copy(color = gold),
            fontWeight = FontWeight.Black)
        // The sign-in block appears only when the view model has a tessera instance; when it is
        // null, only the guest button is shown. While arriving is true, a spinner replaces
        // TesseraStart.
        model.tessera?.let { auth ->
            if (arriving) {
                // Anmeldung läuft.
                CircularProgressIndicator(Modifier.padding(10.dp).size(28.dp), color = TesseraGold)
            } else {
                // Success and failure are routed to the view model by method reference.
                TesseraStart(auth, onSignedIn = model::signedInHere,
                    onError = model::signInFailed, stack = true, dark = true)
            }
        }
        // The button is disabled while a sign-in is in progress, so the guest path cannot be
        // started at the same time.
        OutlinedButton(onClick = model::playAsGuest, enabled = !arriving,
            modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Als Gast spielen")
        }
    }
}
