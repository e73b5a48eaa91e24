package at.tessera.buzzr.music

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.net.Http
import at.tessera.buzzr.net.Servers
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Die Musik aus der Musik-API: Themen aus ihren Charts und Playlists, jedes Lied aus seinem Track
 * gelesen. Die Adresse der API kommt aus der Einstellung [Servers.music].
 */
class DeezerSource : MusicSource {

    override val pools: List<SongPool> get() = POOLS

    override suspend fun songs(pool: SongPool, count: Int, cut: Cut): List<Challenge.Song> {
        val listed = cutOf(songLists(pool).flatMap(::listedOn), cut).shuffled().take(count)
        val byId = listed.associateBy { it.trackId }
        val songs = parseSongs(tracksOf(listedBatch(listed))).map { song ->
            song.copy(
                // The theme is the pool's title, which themeIdOf maps back to the pool.
                theme = pool.title,
                rank = if (pool.id.startsWith(CHART)) byId[song.trackId]?.position ?: 0 else 0,
                // Film songs are known by their soundtrack album.
                film = if (pool.films) song.album else null,
            )
        }
        return withArtists(songs)
    }

    /** The open part of a list: all, the more popular half or third, or the first chart places. */
    private fun cutOf(listed: List<Listed>, cut: Cut): List<Listed> = when (cut) {
        Cut.All -> listed
        Cut.Half -> listed.sortedWith(Descending<Listed> { it.rank }).take((listed.size + 1) / 2)
        Cut.Third -> listed.sortedWith(Descending<Listed> { it.rank }).take((listed.size + 2) / 3)
        is Cut.Top -> listed.filter { it.position <= cut.places }
    }

    /** The tracks listed on one page; a page that did not load lists none. */
    private fun listedOn(page: String?): List<Listed> {
        val data = page?.let { JSONObject(it).optJSONArray("data") } ?: return emptyList()
        return (0 until data.length()).map { i ->
            val item = data.getJSONObject(i)
            Listed(item.getLong("id"), item.optInt("position", i + 1), item.optInt("rank").takeIf { it > 0 })
        }
    }

    companion object {
        /** The music API's address. */
        val API: String = Servers.music

        private const val CHART = "chart:"
        private const val PAGE = 50
        private const val PAGES = 2

        /** Links that expire within this many seconds are renewed before they play. */
        private const val EXPIRY_MARGIN_S = 300L
        private val EXPIRY = Regex("""\bexp=(\d+)""")

        /** At most four track reads at a time. */
        internal val gate = Semaphore(4)

        /** Die Themen: Charts und Playlists der API. */
        val POOLS = listOf(
            SongPool("chart:0", "Charts", "📈", shelf = "Charts"),
            SongPool("playlist:1", Career.FIRST_THEME, "⭐", shelf = SongPool.STARTERS),
            SongPool("chart:132", "Pop", "🎤", shelf = "Genres"),
            SongPool("chart:152", "Rock", "🎸", shelf = "Genres"),
            SongPool("chart:116", "Hip-Hop", "🎧", shelf = "Genres"),
            SongPool("playlist:2", "Filmhits", "🎬", films = true, shelf = "Film & Familie"),
        )

        /** A track on a list: its chart place (or place on the list) and its popularity. */
        class Listed(val trackId: Long, val position: Int, val rank: Int?)

        /** The pages of [pool]'s chart or playlist, [PAGE] tracks each; the first must load. */
        fun urlsFor(pool: SongPool): List<String> {
            val (kind, id) = pool.id.split(':', limit = 2)
            return (0 until PAGES).map { "$API/$kind/$id/tracks?index=${it * PAGE}&limit=$PAGE" }
        }

        /** The track's JSON as the API gives it; an unknown track gives an `error` object. */
        suspend fun track(id: Long): String = trackFetch(id)

        /** The tracks that could be read, without the bodies that are missing or name an error. */
        fun tracksOf(bodies: List<String?>): List<JSONObject> =
            bodies.mapNotNull { body -> body?.let { runCatching { JSONObject(it) }.getOrNull() } }
                .filterNot { it.has("error") }

        /** The tracks with a preview, as songs. */
        fun parseSongs(tracks: List<JSONObject>): List<Challenge.Song> = tracks.mapNotNull { track ->
            val preview = track.optString("preview").ifEmpty { return@mapNotNull null }
            val album = track.optJSONObject("album")
            Challenge.Song(
                title = track.optString("title"),
                artist = track.optJSONObject("artist")?.optString("name").orEmpty(),
                previewUrl = preview,
                album = album?.optString("title")?.ifEmpty { null },
                albumId = album?.optLong("id")?.takeIf { it > 0 },
                coverUrl = album?.optString("cover_medium")?.ifEmpty { null },
                trackId = track.getLong("id"),
            )
        }

        /** The track's contributors other than [artist]. */
        fun guestsOf(track: JSONObject, artist: String): List<String> {
            val contributors = track.optJSONArray("contributors") ?: return emptyList()
            return (0 until contributors.length())
                .map { contributors.getJSONObject(it).optString("name") }
                .filter { it.isNotEmpty() && !it.equals(artist, ignoreCase = true) }
                .distinct()
        }

        /** Whether songs of [name] are kept out: all of them, or only [other] when it is a title. */
        fun isBlocked(name: String, other: String): Boolean =
            BLOCKED.any { (artist, title) -> artist.equals(name, true) && (title.isEmpty() || title.equals(other, true)) }

        /** `/artists/blocked.tsv`: artist and title, an empty title for all the artist's songs. */
        private val BLOCKED: List<Pair<String, String>> by lazy {
            val stream = DeezerSource::class.java.getResourceAsStream("/artists/blocked.tsv")
                ?: return@lazy emptyList()
            stream.bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() && !it.startsWith("#") }
                    .map { it.split("\t").let { cols -> cols[0] to cols.getOrElse(1) { "" } } }.toList()
            }
        }

        /** The Deezer genre of an album, or null when it has none. */
        suspend fun albumGenre(albumId: Long): Int? =
            JSONObject(Http.get("$API/album/$albumId")).optInt("genre_id", -1).takeIf { it > 0 }

        /** The album a track is on. */
        suspend fun trackAlbum(trackId: Long): Long? =
            JSONObject(track(trackId)).optJSONObject("album")?.optLong("id")?.takeIf { it > 0 }

        /** Whether the preview link carries an expiry that is near or past. */
        fun isExpiring(url: String): Boolean {
            val expires = EXPIRY.find(url)?.groupValues?.get(1)?.toLongOrNull() ?: return false
            return expires < System.currentTimeMillis() / 1000 + EXPIRY_MARGIN_S
        }

        /** A newly signed preview link for the track. */
        suspend fun freshPreview(trackId: Long): String? =
            JSONObject(track(trackId)).optString("preview").ifEmpty { null }
    }
}
