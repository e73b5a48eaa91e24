package at.tessera.buzzr.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

/**
 * Fetches a remote cover image. Null on any failure.
 */
internal suspend fun loadCover(url: String): ImageBitmap? =
    runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }
        .getOrNull()
