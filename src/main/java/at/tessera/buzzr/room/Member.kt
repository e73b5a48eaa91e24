package at.tessera.buzzr.room

import at.tessera.buzzr.music.Career
import org.json.JSONException
import org.json.JSONObject

/** One member in the room, as the host sees it; [keeps] is read
 *  from the `agreed` field. */
data class Member(val id: String, val name: String, val keeps: Boolean,
                  val avatar: Boolean = false,
                  val ranked: Boolean = false,
                  // True once the member has recorded their
                  // name clip.
                  val nameClip: Boolean = false,
                  // The member's career — solved rounds and
                  // per-genre solves — when sent; `null` otherwise.
                  val career: Career? = null,
                  // This member recorded their own line.
                  val ownLine: Boolean = false) {
    companion object {
        /** Reads `solved` (never below 0) and the `genres` counts,
         *  keeping only genres with a positive count. */
        fun careerOf(j: JSONObject): Career {
            // optInt gives 0 for a value that is not a number, so the positive filter also drops
            // those genres.
            val genres = j.optJSONObject("genres")?.let { o ->
                val m = o.keys().asSequence().associateWith { k -> o.optInt(k) }
                // For example, {"rock":3,"jazz":0,"pop":"x"} keeps only rock=3.
                m.filterValues { it > 0 }
            }
            // A missing solved reads as 0; a negative one is raised to 0.
            return Career(j.optInt("solved").coerceAtLeast(0), genres ?: emptyMap())
        }

        /**
         * A missing id, name or agreed throws JSONException. The other flags default to false, and
         * career stays null when there is no career object.
         */
        @Throws(JSONException::class)
        fun of(j: JSONObject) = Member(
            j.getString("id"),
            j.getString("name"),
            j.getBoolean("agreed"),
            j.optBoolean("avatar", false),
            j.optBoolean("ranked", false),
            j.optBoolean("nameClip", false),
            j.optJSONObject("career")?.let(::careerOf),
            j.optBoolean("ownLine", false),
        )
    }
}
