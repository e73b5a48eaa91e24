package at.tessera.buzzr.room

import at.tessera.buzzr.music.Career
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Trägt Genres für Songs aus den letzten Spielen nach.
 */
object Recount {
    /**
     * Caps one lookup batch; wanted keeps the first 72 in recent-game order.
     */
    const val MAX_SONGS = 72

    /** Ob mehr Songs gelöst sind, als nach Genre gezählt wurden. */
    fun owed(career: Career?): Boolean =
        career != null && career.genres.values.sum() < career.solved

    /** Songs ohne Genre, die noch nicht versucht wurden, jeder nur einmal. */
    fun wanted(profile: Profile, tried: Set<Long>): List<ProfileSong> = profile.recent
        .flatMap { it.songs }
        .filter { it.genre == null && it.trackId !in tried }
        .distinctBy { it.trackId }
        .take(MAX_SONGS)

    /**
     * One entry per map key; an empty map yields an empty songs array.
     */
    @Throws(JSONException::class)
    fun toJson(found: Map<Long, String>): String = JSONObject()
        .put("songs", JSONArray(found.map { (id, genre) ->
            JSONObject().put("source", "deezer").put("id", id.toString()).put("genre", genre)
        }))
        .toString()
}
