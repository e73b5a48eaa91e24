package at.tessera.buzzr

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Robolectric's MediaPlayer plays nothing; told every preview's length, it steps through it on the looper's clock. */
fun previewsLast30Seconds() =
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }

/**
 * Runs the main looper, a frame at a time, until [done] holds, letting background work (servers,
 * IO) go on meanwhile.
 */
fun awaitMain(seconds: Long = 20, shown: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return
        Thread.sleep(10)
    }
    fail("not reached in $seconds s: ${shown()}")
}

/** Moves the main looper's clock on by [seconds] a frame at a time, running what falls due. */
fun passMain(seconds: Long) = repeat((seconds * 1000 / 16).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}
