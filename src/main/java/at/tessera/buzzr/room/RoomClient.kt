package at.tessera.buzzr.room

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Talks to a room's API with the host's bearer token. */
class RoomClient(private val link: RoomLink) {
    /** `GET /api/rooms/{code}`: who is in the room. */
    suspend fun members(): List<Member> =
        JSONObject(call("GET", "/api/rooms/${link.code}", null))
            .getJSONArray("members")
            .let { members -> (0 until members.length()).map { Member.of(members.getJSONObject(it)) } }

    /** `POST /api/rooms/{code}/answers`: the host's right answer. */
    suspend fun leave(answer: RightAnswer) {
        call("POST", "/api/rooms/${link.code}/answers", answer.toJson())
    }

    /** `PUT /api/rooms/{code}/host/ranks`: ranks stop counting for this room. */
    suspend fun withdrawHostRanked() {
        call("PUT", "/api/rooms/${link.code}/host/ranks", JSONObject().put("ranked", false).toString())
    }

    /** `GET /api/rooms/{code}/host/consent`: the agent to rank as, or `null` unless it is a did:. */
    suspend fun buzzr(): String? {
        val agent = JSONObject(call("GET", "/api/rooms/${link.code}/host/consent", null))
            .optString("agent")
        // An absent agent, or one without the did: prefix, gives null.
        return agent.takeIf { it.startsWith("did:") }
    }

    /** `POST /api/rooms/{code}/host/consent`: asks for a consent for this host. */
    suspend fun hostConsent(): Consent =
        Consent.parse(call("POST", "/api/rooms/${link.code}/host/consent", "{}")) ?: throw IOException("consent")

    /** `POST /api/rooms/{code}/games`: the round that was played. */
    suspend fun game(report: GameReport) {
        call("POST", "/api/rooms/${link.code}/games", report.toJson())
    }

    /** `POST /api/rooms/{code}/host/genres`: the subgenres found; returns how many were counted. */
    suspend fun genres(found: Map<Long, String>): Int {
        val body = call("POST", "/api/rooms/${link.code}/host/genres", Recount.toJson(found))
        // A response without "counted" reads as 0.
        return JSONObject(body).optInt("counted", 0)
    }

    /** `GET /api/rooms/{code}/host/profile`: the host's taste profile. */
    suspend fun profile(): Profile = Profile.parse(call("GET", "/api/rooms/${link.code}/host/profile", null))

    /**
     * `GET /api/rooms/{code}/players/{key}/profile`: a guest's own profile for this room, by the
     * key [Member.key] names. `null` when it is not shown.
     */
    suspend fun playerProfile(key: String): PlayerProfile? = try {
        PlayerProfile.parse(call("GET", "/api/rooms/${link.code}/players/$key/profile", null))
    } catch (shown: NotShown) {
        null
    }

    /** `GET /api/rooms/{code}/players/{key}/avatar`: a guest's picture, by the same key. */
    suspend fun playerAvatar(key: String): ByteArray? =
        picture("/api/rooms/${link.code}/players/$key/avatar")

    /** `POST /api/rooms/{code}/played`: tells the room a round was just played. */
    suspend fun played() {
        call("POST", "/api/rooms/${link.code}/played", null)
    }

    /** `POST /api/rooms/{code}/ranks`: the host's rank time. */
    suspend fun rank(time: RankTime) {
        call("POST", "/api/rooms/${link.code}/ranks", time.toJson())
    }

    /** `GET /api/rooms/{code}/ranks/board?theme=...`: the board for the given themes. */
    suspend fun board(themes: List<String>): Board {
        // Each theme is its own parameter and is URL-encoded, so spaces become "+". An empty list
        // leaves an empty query after "?".
        val query = themes.joinToString("&") { "theme=" + URLEncoder.encode(it, "UTF-8") }
        return Board.parse(call("GET", "/api/rooms/${link.code}/ranks/board?$query", null))
    }

    /** `GET /api/rooms/{code}/ranks/deezer/{id}`: the ranks of one track. */
    suspend fun ranks(trackId: Long): SongRanks =
        SongRanks.parse(trackId, call("GET", "/api/rooms/${link.code}/ranks/deezer/$trackId", null))

    /** `GET /api/rooms/{code}/members/{id}/avatar`: a member's picture. */
    suspend fun avatar(memberId: String): ByteArray? =
        picture("/api/rooms/${link.code}/members/$memberId/avatar")

    /** `GET /api/rooms/{code}/ranks/deezer/{id}/holder/avatar`: the current holder's picture. */
    suspend fun holderAvatar(trackId: Long): ByteArray? =
        picture("/api/rooms/${link.code}/ranks/deezer/$trackId/holder/avatar")

    /**
     * `GET /api/rooms/{code}/members/{id}/name`: a short recording of a member's name, up to
     * 128 KiB; `null` if none is served.
     */
    suspend fun nameClip(memberId: String): ByteArray? =
        bytes("/api/rooms/${link.code}/members/$memberId/name", maxBytes = MAX_NAME_CLIP_BYTES)

    /**
     * `GET /api/rooms/{code}/members/{id}/line`: a member's line and its recording.
     *
     * `null` unless both come back. The line is in `x-buzzr-line` and the bytes are the recording.
     */
    suspend fun ownLine(memberId: String): OwnLine? {
        // Set only inside meta. It stays null when the request fails or the status is not 200.
        var line: String? = null
        val clip = bytes("/api/rooms/${link.code}/members/$memberId/line", maxBytes = 128 * 1024) {
            line = it.getHeaderField("x-buzzr-line")
        }
        val text = OwnLine.textOf(line)
        return if (text != null && clip != null) OwnLine(text, clip) else null
    }

    /** Pictures may be up to 1 MiB. */
    private suspend fun picture(path: String): ByteArray? = bytes(path, maxBytes = MAX_AVATAR_BYTES)

    /** `meta` sees the connection before the body is read. */
    private suspend fun bytes(
        path: String,
        maxBytes: Int,
        meta: (HttpURLConnection) -> Unit = {},
    ): ByteArray? = withContext(Dispatchers.IO) {
        val connection = URL(RoomLink.ORIGIN + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            // Redirects are not followed, so the bearer token is never sent elsewhere.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer ${link.token}")
            // Any status but 200 gives null, 204 included. meta does not run then, so ownLine
            // never sees its header.
            if (connection.responseCode != 200) return@withContext null
            // Runs only after a 200 and before the body is read, so headers can be taken from a
            // successful response.
            meta(connection)
            connection.inputStream.use { stream ->
                val buffer = stream.readNBytes(maxBytes + 1)
                // One byte past the limit is asked for, so a body of exactly maxBytes passes and
                // anything longer reads as null. For pictures, 1,048,576 bytes are kept and
                // 1,048,577 give null.
                if (buffer.size > maxBytes) return@withContext null
                buffer
            }
        } catch (e: IOException) {
            // Network failures read as no content.
            null
        } finally {
            // Runs after the early null returns too.
            connection.disconnect()
        }
    }

    /** `POST /api/rooms/{code}/corrections`: reports a correction. */
    suspend fun correct(trackId: String) {
        call("POST", "/api/rooms/${link.code}/corrections", trackId)
    }

    /** `DELETE /api/rooms/{code}`: closes the whole room. */
    suspend fun close() {
        call("DELETE", "/api/rooms/${link.code}", null)
    }

    private suspend fun call(method: String, path: String, body: String?): String =
        withContext(Dispatchers.IO) {
            val connection = URL(RoomLink.ORIGIN + path).openConnection() as HttpURLConnection
            try {
                // Must be set before the connection is opened. bytes sets no method, so it always
                // sends GET.
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // Redirects are not followed, so the bearer token is never sent elsewhere.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer ${link.token}")
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    // A null body sends no payload at all, as in played and close.
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's toByteArray encodes as UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading the status sends the request, so the body must already be written.
                val code = connection.responseCode
                // On these paths a 404 does not mean the room is gone.
                val reporting = path.endsWith("/answers") || path.endsWith("/corrections") ||
                    path.contains("/ranks") || path.endsWith("/games") || path.endsWith("/host/profile") ||
                    path.endsWith("/host/consent") || path.endsWith("/host/genres")
                // A missing guest resource is not a missing room.
                if (code == 404 && path.contains("/players/")) throw NotShown()
                // The players check comes first, so a guest 404 is NotShown and never RoomGone.
                // "/ranks" is matched anywhere in the path, so /host/ranks and /ranks/board also
                // turn a 404 into an IOException rather than RoomGone.
                if (code == 404 && !reporting) throw RoomGone()
                // playerProfile catches only NotShown, so these errors still reach its caller.
                if (code !in 200..299) throw IOException("HTTP $code")
                // 204 has no body.
                if (code == 204) return@withContext ""
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on every exit, including the exceptions thrown above.
                connection.disconnect()
            }
        }
}
