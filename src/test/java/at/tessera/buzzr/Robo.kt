package at.tessera.buzzr

import android.os.Looper
import at.tessera.buzzr.room.RoomLink
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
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

/**
 * A guest joins [room] through the page its link names, as a phone would: keeping games and
 * ranked, with the files of [brings] (the page's picture and name clip) if any.
 */
fun joinRoom(room: RoomLink, name: String, brings: Map<String, ByteArray> = emptyMap()) {
    val page = URL(room.joinUrl).openConnection() as HttpURLConnection
    page.requestMethod = "POST"
    page.doOutput = true
    page.setRequestProperty("Content-Type", "multipart/form-data; boundary=part")
    val fields = mapOf("name" to name.toByteArray(), "agreed" to "on".toByteArray(), "ranked" to "on".toByteArray()) + brings
    page.outputStream.use { out ->
        fields.forEach { (field, value) ->
            out.write("--part\r\nContent-Disposition: form-data; name=\"$field\"\r\n\r\n".toByteArray() + value + "\r\n".toByteArray())
        }
        out.write("--part--\r\n".toByteArray())
    }
    assertEquals(200, page.responseCode)
}
