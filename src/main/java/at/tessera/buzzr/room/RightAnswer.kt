package at.tessera.buzzr.room

import java.util.Base64

import org.json.JSONObject

/**
 * Eine richtige Antwort. `title`/`artist`: welche Teile des Liedes getroffen wurden.
 */
data class RightAnswer(
    val member: String,
    val trackId: Long,
    val songTitle: String,
    val songArtist: String,
    val title: Boolean,
    val artist: Boolean,
    val buzzedAtMillis: Int,
    val spokeAfterMillis: Int?,
    val heard: String,
    val playedAt: String,
    val sound: ByteArray?
) {
    /** Der Klang geht Base64-kodiert mit, fehlende Werte als JSON-null. */
    fun toJson(): String = JSONObject()
        .put("member", member)
        .put("song", JSONObject()
            .put("source", "deezer").put("id", trackId.toString())
            .put("title", songTitle).put("artist", songArtist))
        .put("title", title).put("artist", artist)
        .put("buzzedAtMillis", buzzedAtMillis)
        .put("spokeAfterMillis", spokeAfterMillis ?: JSONObject.NULL)
        .put("heard", heard).put("playedAt", playedAt)
        .put("sound", sound?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL)
        .toString()
}
