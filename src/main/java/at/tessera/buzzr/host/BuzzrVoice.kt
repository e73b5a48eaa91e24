package at.tessera.buzzr.host

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The voice behind the screen: plays the clips the lines name, shipped
 * ready-made in the app's assets.
 *
 * **Output:** game audio with speech content.
 *
 * [speak] silences whatever is still talking first and only then starts,
 * after [PAUSE_MILLIS]. [stop] silences it and cancels anything still
 * waiting for its pause.
 */
class BuzzrVoice(context: Context) {

    private val context = context.applicationContext
    /**
     * The pauses run out on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The clips we can hand out by file name — read once. */
    private val clips = this.context.assets.list(DIR).orEmpty().toSet()
    /** The name clips shipped in the assets — read once. */
    private val names = this.context.assets.list(NAMES).orEmpty().toSet()

    private var player: MediaPlayer? = null

    /**
     * The utterance we are currently waiting for or playing. Every [speak]
     * and [stop] bumps it, and a scheduled pause only proceeds when it has
     * not been overtaken — the name that opens a line dies with the line.
     */
    private var turn = 0

    private val _speaking = MutableStateFlow(false)

    /** There is something on our air. */
    val speaking: StateFlow<Boolean> = _speaking

    /**
     * Speak the clip [says] names. When [says] carries a name that has a
     * clip, the name is spoken first and the line follows it.
     */
    fun speak(says: Says) {
        // Bumps turn first, so a pause still pending from an earlier line never starts.
        stop()
        // A missing clip is silence: nothing plays and nothing complains.
        val clip = says.clip + ".$TYPE"
        // Returns before taking a turn. The earlier stop() has already silenced and cancelled
        // everything.
        if (clip !in clips) return
        // The name is resolved now, not when the pause ends.
        val name = says.name?.let { nameSource(it) }
        val mine = ++turn
        handler.postDelayed({
            if (mine == turn) {
                // The line starts when the name completes, or at once when the name cannot play.
                if (name != null) play(name, mine) { playLine(clip, mine) } else playLine(clip, mine)
            }
        }, PAUSE_MILLIS)
    }

    /**
     * Speak [own] instead of a shipped clip — after the name [says]
     * carries, when that name has a clip.
     */
    fun speak(says: Says, own: File) {
        stop()
        val name = says.name?.let { nameSource(it) }
        val mine = ++turn
        val line = { play({ setDataSource(own.path) }, mine) { _speaking.value = false } }
        handler.postDelayed({
            if (mine == turn) {
                if (name != null) play(name, mine) { line() } else line()
            }
        }, PAUSE_MILLIS)
    }

    /** Plays the shipped clip [clip] from the assets. */
    private fun playLine(clip: String, mine: Int) =
        play({ context.assets.openFd("$DIR/$clip").use { setDataSource(it.fileDescriptor, it.startOffset, it.length) } },
            mine) { _speaking.value = false }

    private fun play(source: MediaPlayer.() -> Unit, mine: Int, then: () -> Unit) {
        // A chained step from a stopped utterance ends here, so a late completion never restarts
        // speech.
        if (mine != turn) return
        player?.release()
        // Any failure in setting the source, preparing or starting releases the new player and
        // leaves player null.
        val built = MediaPlayer()
        player = runCatching {
            built.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                source()
                setOnCompletionListener { if (mine == turn) then() }
                prepare()
                start()
            }
        }.onFailure { built.release() }.getOrNull()
        _speaking.value = player != null
        // A player that could not start counts as silence: go on at once.
        if (player == null) then()
    }

    fun stop() {
        // Invalidates every pending pause and every completion listener of the current turn.
        turn++
        player?.release()
        player = null
        _speaking.value = false
    }

    fun shutdown() = stop()

    /**
     * The someone's name, spoken before the line — the recording when
     * there is one, else the shipped clip, else nothing.
     */
    private fun nameSource(name: String): (MediaPlayer.() -> Unit)? {
        // Example: " Anna Maria " becomes "anna-maria", so the shipped clip looked for is
        // "anna-maria.ogg".
        val slug = name.trim().lowercase().replace(Regex("[^a-z0-9äöüß]+"), "-")
        val bank = "$slug.$TYPE"
        // A recording, filed under the hex name from NameClips.fileOf, wins over the shipped clip.
        val file = File(context.filesDir, "$NAMES/${NameClips.fileOf(name)}")
        if (file.exists()) return { setDataSource(file.path) }
        if (bank in names) {
            return { context.assets.openFd("$NAMES/$bank").use { setDataSource(it.fileDescriptor, it.startOffset, it.length) } }
        }
        return null
    }

    companion object {
        /** The silence before anything is spoken. */
        const val PAUSE_MILLIS = 450L
        private const val DIR = "buzzr"
        /** Where the name clips are kept. */
        private const val NAMES = "buzzr-names"
        // The clips' file type.
        private const val TYPE = "ogg"
    }
}
