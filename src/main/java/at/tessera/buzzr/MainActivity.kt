/*
 * Runs the whole app in one Compose activity. Incoming VIEW links are sent to the game view model,
 * either as a sign-in link or as a room to enter, and the composed UI picks the game, onboarding
 * or setup screen from the model's state flows. The link handling and the composition get the same
 * model instance, because both resolve it from this activity's ViewModelStore. Microphone
 * permission is asked for only when listening is wanted and not yet held, and the outcome is
 * passed back to the model. An intro overlay sits above everything until it reports that it has
 * finished.
 */
package at.tessera.buzzr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import at.tessera.buzzr.ui.GameScreen
import at.tessera.buzzr.ui.Intro
import at.tessera.buzzr.ui.Onboarding
import at.tessera.buzzr.ui.SetupScreen
import at.tessera.buzzr.ui.BuzzrTheme
import at.tessera.buzzr.ui.StageBackground

/** Single Activity — the shown screen follows the view model's state. */
class MainActivity : ComponentActivity() {

    /** A VIEW link on a running Activity (Android delivers it here, not on create). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        enterRoom(intent)
    }

    /**
     * Returns early unless the intent is ACTION_VIEW with a data string. A URI the model
     * recognizes as a sign-in goes to signedIn, and any other data string is treated as a room to
     * enter.
     */
    private fun enterRoom(intent: Intent?) {
        val viewIntent = intent?.takeIf { it.action == Intent.ACTION_VIEW } ?: return
        val data = viewIntent.dataString ?: return
        // ViewModelProvider(this) yields the same instance that viewModel() gives the composition,
        // so a link handled here changes the state the screens observe.
        val model = ViewModelProvider(this)[GameViewModel::class.java]
        val uri = viewIntent.data
        if (uri != null && model.isSignIn(uri)) model.signedIn(uri) else model.enterRoom(data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keeps the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This runs only on a fresh start. After recreation the bundle is non-null, and the
        // launching intent, already handled once, is not replayed.
        if (savedInstanceState == null) enterRoom(intent)

        setContent {
            val vm: GameViewModel = viewModel()
            val setup by vm.setup.collectAsStateWithLifecycle()
            val game by vm.game.collectAsStateWithLifecycle()
            val notice by vm.notice.collectAsStateWithLifecycle()
            val welcome by vm.welcome.collectAsStateWithLifecycle()
            val practising by vm.practising.collectAsStateWithLifecycle()
            // Whether the intro is still showing; survives recreation.
            var intro by rememberSaveable { mutableStateOf(true) }

            // The intro sound plays once on first composition while the intro is showing.
            LaunchedEffect(Unit) {
                if (intro) vm.playIntro()
            }

            // Tells the model whether the app is on screen; on stop it also passes whether
            // this is only a configuration change.
            LifecycleStartEffect(Unit) {
                vm.setShown(true)
                onStopOrDispose { vm.setShown(false, isChangingConfigurations) }
            }

            // The result is passed straight to setListens, so a denial turns listening off in the
            // model.
            val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                vm.setListens(granted)
            }
            // The permission is checked on every call. Wanting listening without holding
            // RECORD_AUDIO launches the request and leaves setListens to the launcher's result, so
            // the model only sees true once the permission is granted. Turning listening off, or
            // on with the permission already held, goes straight to the model. The lambda is keyed
            // on vm and the launcher, so it stays the same object across recompositions.
            val onListensChange = remember(vm, permission) {
                { wanted: Boolean ->
                    val held = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    when {
                        wanted && !held -> permission.launch(Manifest.permission.RECORD_AUDIO)
                        else -> vm.setListens(wanted)
                    }
                }
            }

            // When practice starts with listening on, ask for the microphone.
            LaunchedEffect(practising) {
                if (practising && setup.listens) onListensChange(true)
            }

            BuzzrTheme {
                StageBackground {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ) {
                        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                            // Order matters here: a running game wins over onboarding, and
                            // onboarding wins over setup. A non-null game therefore hides the
                            // welcome flow even when both are set. The setup screen's start action
                            // asks for the microphone first when listening is on, then starts the
                            // game.
                            when {
                                // The values are delegated state, which Kotlin cannot smart-cast,
                                // so the non-null assertion is needed even after the null check.
                                game != null -> GameScreen(game!!, vm, practising)
                                welcome != null -> Onboarding(welcome!!, vm)
                                else -> SetupScreen(
                                    setup = setup,
                                    vm = vm,
                                    onListensChange = onListensChange,
                                    onStart = {
                                        if (setup.listens) onListensChange(true)
                                        vm.startGame()
                                    },
                                )
                            }
                            // The snackbar comes after the screen in the same Box, so it is drawn
                            // over it at the bottom until dismissNotice clears the notice.
                            notice?.let { text ->
                                Snackbar(
                                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                                    action = {
                                        TextButton(onClick = vm::dismissNotice) { Text("OK") }
                                    },
                                ) { Text(text) }
                            }
                        }
                        // The intro comes after the padded Box inside the Surface, so it is
                        // layered over the whole surface, including the areas the safe drawing
                        // padding keeps the screens out of. When it finishes it clears the saved
                        // flag and tells the model.
                        if (intro) {
                            Intro(bounces = vm::introBuzz, onFinished = { intro = false; vm.introDone() })
                        }
                    }
                }
            }
        }
    }
}
