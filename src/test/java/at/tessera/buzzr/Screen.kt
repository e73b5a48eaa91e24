package at.tessera.buzzr

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer

/** What the activity's Compose content shows, read from its semantics as a person would read the screen. */
private fun Activity.nodes(): List<SemanticsNode> {
    fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Every text on the screen. */
fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

/** Taps the control that shows [text]. */
fun Activity.tap(text: String) {
    val node = nodes().first { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Starts MainActivity (with [intent], if any) as a person would meet it: the intro runs through,
 * the host plays as a guest and skips the practice, and the setup screen shows, with [players]
 * sitting down.
 */
fun startToSetup(intent: Intent? = null, vararg players: String): MainActivity {
    previewsLast30Seconds()
    // Frames come with the looper's clock, so the app's endless animations leave it idle.
    ShadowChoreographer.setPaused(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    passMain(8)
    activity.tap("Als Gast spielen")
    awaitMain { "Überspringen" in activity.texts() || "✕" in activity.texts() }
    activity.tap(if ("✕" in activity.texts()) "✕" else "Überspringen")
    awaitMain(shown = { activity.texts() }) { "Spiel starten" in activity.texts() }
    val vm = ViewModelProvider(activity)[GameViewModel::class.java]
    players.forEach(vm::addPlayer)
    awaitMain { activity.texts().containsAll(players.toList()) }
    return activity
}
