package at.tessera.buzzr.music

import at.tessera.buzzr.net.Http

// A failing first page fails the whole load; later pages just come back as null.
internal suspend fun DeezerSource.fetchSongPage(index: Int, url: String): String? =
    if (index == 0) Http.get(url) else runCatching { Http.get(url) }.getOrNull()
