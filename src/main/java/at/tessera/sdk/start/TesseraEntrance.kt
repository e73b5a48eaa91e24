/*
 * Composes a sign-in card that either starts a passkey sign-in or opens a full-screen dialog where
 * a name can be claimed. TesseraStart finds the hosting Activity and routes every choice through
 * run. It keeps the card disabled while its own sign-in is in flight or login.signingIn is true,
 * and it collects login.unclaimed for as long as the same login instance is shown. HandleScreen
 * holds the typed name, the invite code and a Check result as state. An effect keyed on the name
 * debounces, asks login.handleState and turns the answer or error into the Check that picks the
 * status line and gates the create button. Creating launches runSignUp with the state holders
 * themselves.
 */
package at.tessera.sdk.start

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import at.tessera.sdk.login.TesseraHandle
import at.tessera.sdk.login.TesseraIntent
import at.tessera.sdk.login.TesseraLogin
import at.tessera.sdk.login.TesseraLoginException
import at.tessera.sdk.login.TesseraSignIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [TesseraStart], the whole flow.
 *
 * A create intent opens the create screen, any other intent starts the passkey sign-in. The create
 * screen checks the name live and lets you claim it.
 */

/** Pause before checking, so the server isn't asked on every keystroke. */
private const val DEBOUNCE_MS = 350L

/**
 * The name field filters first and truncates after, so pasting 70 allowed characters keeps only
 * the first 63.
 */
private const val MAX_NAME = 63
/**
 * Appended to the bare name for the handleState query and drawn as fixed text beside the field, so
 * the typed name never contains it.
 */
internal const val SUFFIX = ".tessera.at"

// Fixed German lines of the create screen.
internal const val WORDS_OFFLINE = "Keine Verbindung. Versuch es bitte noch einmal."
/**
 * WORDS_OFFLINE and WORDS_LIMIT also serve as the status lines for Check.OFFLINE and Check.LIMIT
 * below.
 */
internal const val WORDS_LIMIT = "Zu viele Versuche. Warte bitte einen Moment."
internal const val WORDS_FAILED = "Das Konto konnte nicht angelegt werden. Versuch es bitte noch einmal."

/**
 * The whole sign-in flow, as one card.
 *
 * A create intent opens the create screen; any other intent starts the passkey sign-in. Results
 * reach [onSignedIn], errors [onError].
 *
 * @param modifier around the card.
 * @param onError gets errors from the component itself.
 * @param stack passed on to the card's layout.
 * @param only one action only.
 * @param enabled false disables the card.
 * @param dark dark colours; follows the system by default.
 */
@Composable
fun TesseraStart(
    login: TesseraLogin,
    onSignedIn: (TesseraSignIn) -> Unit,
    modifier: Modifier = Modifier,
    onError: (TesseraLoginException) -> Unit = {},
    stack: Boolean = false,
    only: TesseraIntent? = null,
    enabled: Boolean = true,
    dark: Boolean = isSystemInDarkTheme(),
) {
    // activity is null when the context chain reaches no Activity; run then reports a "state"
    // error instead of acting, and the create dialog is never shown.
    val context = LocalContext.current
    val activity = context.activity()
    val scope = rememberCoroutineScope()

    // Always the newest handlers, even when the caller passes new lambdas.
    val success = rememberUpdatedState(onSignedIn)
    val failure = rememberUpdatedState(onError)
    // Whether the passkey sign-in is in flight, so a second tap can't stack itself.
    val signing = remember { mutableStateOf(false) }
    // creating is saveable, so an open create screen comes back after recreation, while signing is
    // plain remember and starts again as false.
    val creating = rememberSaveable { mutableStateOf(false) }
    // Feeds both the card's enabled flag and HandleScreen's running flag, which blocks claiming,
    // dismissing and going back.
    val signingIn by login.signingIn.collectAsState()

    // A parked sign-in is claimed, closes the create screen and goes to onSignedIn. Keyed on
    // login, so a new instance restarts the collection.
    LaunchedEffect(login) {
        // SignedInCollector receives the creating and success holders rather than their current
        // values.
        login.unclaimed.collect(SignedInCollector(login, creating, success))
    }

    // The Activity check comes first, so even a create intent reports an error without an
    // Activity; a create intent only opens the screen and ignores signing.
    fun run(intent: TesseraIntent) {
        val where = activity ?: return failure.value(
            TesseraLoginException("state", "TesseraStart is not shown in an activity"),
        )
        if (intent == TesseraIntent.CREATE) {
            creating.value = true
            return
        }
        if (signing.value) return
        // Set synchronously before the launch, so a second tap in the same frame returns at the
        // check above; runSignIn receives the holder itself.
        signing.value = true
        scope.launch { runSignIn(login, where, success, failure, signing) }
    }

    // Calls the overload taking onChoose; for example enabled = true with signingIn = true still
    // gives a disabled card.
    TesseraStart(
        onChoose = ::run,
        modifier = modifier,
        stack = stack,
        only = only,
        enabled = enabled && !signing.value && !signingIn,
        dark = dark,
    )

    // Needs both flags: with no Activity, creating can be true while nothing is drawn.
    if (creating.value && activity != null) {
        HandleScreen(login, activity, dark, signingIn,
            onClose = { creating.value = false },
            onSignedIn = { signed ->
                creating.value = false
                success.value(signed)
            },
            onError = { failure.value(it) },
        )
    }
}

/** The nearest [Activity] behind this context, or null. */
private fun Context.activity(): Activity? {
    // Unwraps ContextWrapper layers one baseContext at a time; a theme wrapper around an Activity
    // yields the Activity after one step, and a base that is neither an Activity nor a wrapper
    // ends the walk with null.
    var context = this
    while (context !is Activity) {
        if (context !is ContextWrapper) return null
        context = context.baseContext
    }
    return context as Activity
}

/**
 * The create screen: live availability of the name, the claim, and a failure line under it.
 *
 * A name the server gives no state for hands over to [TesseraLogin.start].
 */
@Composable
private fun HandleScreen(
    login: TesseraLogin,
    activity: Activity,
    dark: Boolean,
    running: Boolean,
    onClose: () -> Unit,
    onSignedIn: (TesseraSignIn) -> Unit,
    onError: (TesseraLoginException) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Name, code and invite are saveable; check, busy and failure reset on recreation, and the
    // name effect then recomputes check.
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    val inviteState = rememberSaveable { mutableStateOf(false) }
    // Read-only here: nothing in this file sets it except runSignUp, through inviteState.
    val invite by inviteState
    val checkState = remember { mutableStateOf<Check?>(Check.EMPTY) }
    var check by checkState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    val focus = remember { FocusRequester() }

    val card = if (dark) CardDark else CardLight
    val gold = if (dark) Fill else GoldLight
    val problem = if (dark) DangerDark else DangerLight
    val small = TextStyle(
        color = gold,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = StartFont,
        letterSpacing = 0.02.em,
        lineHeight = 20.sp,
    )

    // Check the name once typing pauses for DEBOUNCE_MS.
    LaunchedEffect(name) {
        // Runs on every name change, so an old failure line disappears as soon as the user edits
        // the name, including clearing it.
        failure = null
        if (name.isEmpty()) {
            check = Check.EMPTY
            return@LaunchedEffect
        }
        // If the name changes during the delay, this effect is cancelled and restarted, so typing
        // "ab" quickly sends one query, for "ab" only.
        check = Check.CHECKING
        delay(DEBOUNCE_MS)
        check = try {
            when (login.handleState("$name$SUFFIX")) {
                TesseraHandle.AVAILABLE -> Check.FREE
                TesseraHandle.TAKEN -> Check.TAKEN
                TesseraHandle.INVALID -> Check.INVALID
                TesseraHandle.RESERVED -> Check.RESERVED
                // No state for the name: hand over to the library's own create flow.
                null -> {
                    login.start(activity, TesseraIntent.CREATE)
                    onClose()
                    return@LaunchedEffect
                }
            }
        } catch (rejected: TesseraLoginException) {
            // Only the codes "network" and "limit" get their own status; any other code falls to
            // UNKNOWN.
            when (rejected.code) {
                "network" -> Check.OFFLINE
                "limit" -> Check.LIMIT
                else -> Check.UNKNOWN
            }
        } catch (cancelled: CancellationException) {
            // CancellationException is an Exception, so without this rethrow a run cancelled by a
            // newer keystroke would fall into the last catch and write UNKNOWN into check.
            throw cancelled
        } catch (unknown: Exception) {
            Check.UNKNOWN
        }
    }

    // Focus the name field when the screen opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // OFFLINE, LIMIT and UNKNOWN still allow a claim, so a failed check doesn't block it; EMPTY,
    // CHECKING, null, TAKEN, INVALID and RESERVED do block it, and with invite on a blank code
    // also blocks.
    val canCreate = !busy && !running &&
        (check == Check.FREE || check == Check.OFFLINE || check == Check.LIMIT || check == Check.UNKNOWN) &&
        (!invite || code.isNotBlank())

    fun create() {
        // Guards the keyboard's Done action, which doesn't go through the button's enabled flag.
        if (!canCreate) return
        // Set before the launch so a second Done in the same frame is turned away by canCreate.
        busy = true
        scope.launch {
            // Passes the MutableState holders rather than values, so runSignUp reads and writes
            // the screen's current state after this composition.
            runSignUp(login, activity, onClose, onSignedIn, onError,
                failureState, nameState, codeState, inviteState, checkState, busyState)
        }
    }

    Dialog(
        onDismissRequest = { if (!busy && !running) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // With the platform width off, fillMaxSize makes the dialog cover the screen; vertical
        // scrolling keeps the lower rows reachable under the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .background(card)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Mark(gold, Modifier.size(32.dp))
                BasicText("Create @handle", style = small.copy(fontSize = 20.sp, lineHeight = 24.sp, letterSpacing = 0.06.em))
            }
            BasicText("Dein Name bei Mosaic", style = small)

            // The name, typed beside its fixed suffix. Only letters, digits and a dash get in.
            Field(dark) {
                BasicTextField(
                    value = name,
                    // Lower case; only letters, digits and a dash; at most MAX_NAME characters.
                    onValueChange = { typed ->
                        name = typed.lowercase()
                            .filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                            .take(MAX_NAME)
                    },
                    enabled = !busy,
                    singleLine = true,
                    textStyle = small.copy(fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { create() }),
                    cursorBrush = SolidColor(gold),
                    modifier = Modifier.weight(1f).focusRequester(focus),
                )
                // Dimmed to 60% alpha and kept to one line so it reads as a fixed tail.
                BasicText(SUFFIX, style = small.copy(color = gold.copy(alpha = 0.6f), fontSize = 16.sp), maxLines = 1)
            }

            // bad only chooses the problem colour for the status line; a null check reads like an
            // empty field.
            val (line, bad) = when (check) {
                Check.EMPTY, null -> "Kleinbuchstaben, Ziffern und Bindestrich." to false
                Check.CHECKING -> "Wird geprüft …" to false
                // Shows the full name with its suffix, from the current name, which the effect
                // just checked.
                Check.FREE -> "@$name$SUFFIX ist frei." to false
                Check.TAKEN -> "Dieser Name ist schon vergeben." to true
                Check.INVALID -> "Dieser Name geht nicht." to true
                Check.RESERVED -> "Dieser Name ist reserviert." to true
                Check.OFFLINE -> WORDS_OFFLINE to true
                Check.LIMIT -> WORDS_LIMIT to true
                Check.UNKNOWN -> "Der Name konnte nicht geprüft werden." to true
            }
            BasicText(
                line,
                style = small.copy(color = if (bad) problem else gold, fontSize = 12.sp, lineHeight = 16.sp),
            )

            if (invite) {
                BasicText("Einladungscode", style = small)
                Field(dark) {
                    BasicTextField(
                        value = code,
                        onValueChange = { code = it.take(128) },
                        enabled = !busy,
                        singleLine = true,
                        textStyle = small.copy(fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { create() }),
                        cursorBrush = SolidColor(gold),
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Shares canCreate with the keyboard path, so both ways of creating obey the same
            // rules.
            Button(
                intent = TesseraIntent.CREATE,
                dark = dark,
                enabled = canCreate,
                word = "Konto anlegen",
                onClick = ::create,
                modifier = Modifier.fillMaxWidth(),
            )

            BasicText(
                "Kein Passwort, keine E-Mail.",
                style = small.copy(fontSize = 12.sp, lineHeight = 16.sp),
            )

            // Drawn only while failure is non-null; the name effect clears it on each edit.
            failure?.let {
                BasicText(it, style = small.copy(color = problem, fontSize = 12.sp, lineHeight = 16.sp))
            }

            // Same gate as dialog dismissal, with a minimum height of 44 dp so the back text stays
            // easy to tap.
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(enabled = !busy && !running, role = Role.Button, onClick = onClose),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicText("Zurück", style = small.copy(fontSize = 12.sp, lineHeight = 16.sp))
            }
        }
    }
}

/** A chamfered row for a text field. */
@Composable
private fun Field(
    dark: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Clipping before background lets the muted fill take the chamfered corners; the padding then
    // insets the content inside that shape.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(CutCornerShape(CHAMFER))
            .background(if (dark) MutedDark else MutedLight)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Wraps an error that is not the library's own. */
internal fun unexpected(e: Exception): TesseraLoginException =
    TesseraLoginException("passkey", "the sign-in failed: ${e.javaClass.simpleName}")
