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
import androidx.compose.ui.text.AnnotatedString
import android.view.WindowManagerGlobal
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.PasskeyHolder
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer

/**
 * What the activity's Compose content and its dialogs and sheets show, read from their semantics
 * as a person would read the screen.
 */
private fun Activity.nodes(): List<SemanticsNode> {
    fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return WindowManagerGlobal.getInstance().windowViews
        .flatMap { find(it)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty() }
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** Every text on the screen. */
fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

/** Taps the control that shows [text]. */
fun Activity.tap(text: String) {
    val node = nodes().firstOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        ?: throw AssertionError("nothing to tap shows \"$text\": ${texts()}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Types [text] into the first text field. */
fun Activity.type(text: String) {
    nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}

/**
 * Starts MainActivity (with [intent], if any) with the phone's passkey holder (a stand-in) empty,
 * and lets the intro run through.
 */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    previewsLast30Seconds()
    PasskeyHolder.install(RuntimeEnvironment.getApplication())
    // Frames come with the looper's clock, so the app's endless animations leave it idle.
    ShadowChoreographer.setPaused(true)
    val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    passMain(8)
    return app
}

/** After the first choice: the welcome or the practice is skipped and the setup screen shows. */
fun Activity.skipToSetup() {
    awaitMain { "Überspringen" in texts() || "✕" in texts() }
    tap(if ("✕" in texts()) "✕" else "Überspringen")
    awaitMain(shown = { texts() }) { "Spiel starten" in texts() }
}

/**
 * Starts MainActivity (with [intent], if any) as a person would meet it: the intro runs through,
 * the host plays as a guest and skips the practice, and the setup screen shows, with [players]
 * sitting down.
 */
fun startToSetup(intent: Intent? = null, vararg players: String): MainActivity {
    val activity = startApp(intent).get()
    activity.tap("Als Gast spielen")
    activity.skipToSetup()
    val vm = ViewModelProvider(activity)[GameViewModel::class.java]
    players.forEach(vm::addPlayer)
    awaitMain { activity.texts().containsAll(players.toList()) }
    return activity
}
