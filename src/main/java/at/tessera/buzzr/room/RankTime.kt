/*
 * Records when a member buzzed on a track and turns that into a JSON string.
 */
package at.tessera.buzzr.room

import org.json.JSONObject

data class RankTime(
    val member: String,
    val trackId: Long,
    val buzzedAtMillis: Int,
    val theme: String? = null,
) {
    /**
     * The track is nested as a song with source deezer and its id as a string; putOpt leaves theme
     * out when it is null.
     */
    fun toJson(): String = JSONObject()
        .put("member", member)
        .put("song", JSONObject().put("source", "deezer").put("id", trackId.toString()))
        .put("buzzedAtMillis", buzzedAtMillis)
        .putOpt("theme", theme)
        .toString()
}
