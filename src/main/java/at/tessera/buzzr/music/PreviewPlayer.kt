/*
 * Wraps one MediaPlayer per loaded URL and tracks it with flags: load creates and prepares the
 * player asynchronously, play records the wish to play and starts at once if prepared or later in
 * the prepared listener, and stop releases everything. Completion sets ended and calls onEnded;
 * errors go to onError with a German message.
 */
package at.tessera.buzzr.music

import android.media.AudioAttributes
import android.media.MediaPlayer

/**
 * Plays one preview stream through a [MediaPlayer].
 */
class PreviewPlayer(
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private var player: MediaPlayer? = null
    private var prepared = false
    private var wantsToPlay = false
    private var url: String? = null

    /** true once the loaded preview has played to its end */
    var ended: Boolean = false
        private set

    val position: Int get() = if (prepared) runCatching { player?.currentPosition }.getOrNull() ?: 0 else 0

    /** current playback volume, applied to every newly loaded player */
    private var volume = 1f

    /** prepare [url]; playback starts once [play] was called and the player is prepared */
    fun load(url: String) {
        // Loading the URL already loaded is ignored, so the running player is not restarted.
        if (this.url == url) return
        stop()
        this.url = url
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setVolume(volume, volume)
            setOnPreparedListener { player ->
                prepared = true
                // Starts here when play came before preparation finished.
                if (wantsToPlay) player.start()
            }
            setOnErrorListener { _, what, extra ->
                onError("Der Song lässt sich nicht abspielen (Fehler $what/$extra).")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setOnCompletionListener {
                ended = true
                onEnded()
            }
        }
        // A link that cannot even be opened is released and forgotten, so loading it again tries
        // anew.
        runCatching { player?.run { setDataSource(url); prepareAsync() } }
            .onFailure { stop(); onError("Der Song lässt sich nicht abspielen.") }
    }

    fun play() {
        // After the end, play does nothing until stop, also called by load for a new URL, clears
        // ended.
        if (ended) return
        wantsToPlay = true
        if (prepared) player?.start()
    }

    /** lowers the volume to [DUCKED] while [on], restores full volume otherwise */
    fun duck(on: Boolean) {
        // The volume is kept so that a player created by a later load starts at it.
        volume = if (on) DUCKED else 1f
        runCatching { player?.setVolume(volume, volume) }
    }

    fun pause() {
        wantsToPlay = false
        if (prepared && player?.isPlaying == true) player?.pause()
    }

    /** releases the player and resets all playback state */
    fun stop() {
        wantsToPlay = false
        prepared = false
        ended = false
        url = null
        player?.release()
        player = null
    }

    private companion object {
        /** volume while ducked */
        const val DUCKED = 0.2f
    }
}
