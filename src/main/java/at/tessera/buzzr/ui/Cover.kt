package at.tessera.buzzr.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import at.tessera.buzzr.music.DeezerSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Cover artwork URL of a Deezer album, medium sized unless [big].
 */
fun albumCoverUrl(albumId: Long, big: Boolean = false) =
    "${DeezerSource.API}/album/$albumId/image?size=${if (big) "big" else "medium"}"

// decoded covers by URL, sized in KB (48 MB in total)
private val covers = object : LruCache<String, ImageBitmap>(48 * 1024) {
    // Counts 4 bytes per pixel in KB, plus 1 so tiny images never weigh zero; a 500×500 cover
    // costs 500*500*4/1024+1 = 977 KB.
    override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4 / 1024 + 1
}

@Composable
fun rememberCover(url: String?): ImageBitmap? {
    val cached = url?.let { covers[it] }
    // Starts from the cached bitmap, so a cache hit shows at once without a fetch; the loader
    // restarts when the url changes.
    return produceState(cached, url) {
        // A new link starts from its own cached picture, never from the previous link's.
        value = cached
        if (url == null || cached != null) return@produceState
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                // A network or stream error becomes null via runCatching, and so does an answer
                // BitmapFactory cannot decode.
                URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }
                .onFailure { Log.w("buzzr-cover", "no cover from $url: $it") }
                .onSuccess { if (it == null) Log.w("buzzr-cover", "no picture in the answer from $url") }
                .getOrNull()
        }
        // Only decoded pictures are cached, so a failed url is fetched again next time.
        if (loaded != null) {
            covers.put(url, loaded)
        }
        value = loaded
    }.value
}

// fully desaturates an image
private val GREY = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/**
 * A cover cropped to fill its bounds over a faint white backdrop, or just the
 * backdrop while there is no picture. [grey] desaturates and dims the cover.
 */
@Composable
fun Cover(url: String?, modifier: Modifier = Modifier, grey: Boolean = false) {
    val image = rememberCover(url)
    Box(modifier.background(Color.White.copy(.08f)), contentAlignment = Alignment.TopStart) {
        if (image != null) Image(
            image, null, Modifier.fillMaxSize(),
            alpha = if (grey) .55f else 1f,
            colorFilter = if (grey) GREY else null,
            contentScale = ContentScale.Crop
        )
    }
}
