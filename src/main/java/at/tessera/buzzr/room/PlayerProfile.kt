package at.tessera.buzzr.room

import org.json.JSONObject

/**
 * Snapshot of one player: optional display name, avatar flag and the
 * parsed [profile].
 */
data class PlayerProfile(
    val name: String?,
    val avatar: Boolean,
    val profile: Profile,
) {
    companion object {
        /**
         * Convenience: parse a frame directly into a PlayerProfile,
         * returning null if its profile is not known.
         */
        fun parse(json: String): PlayerProfile? {
            // Malformed JSON throws here instead of returning null.
            val o = JSONObject(json)
            val parsed = Profile.parse(json)
            if (!parsed.known) return null
            // An empty or JSON-null name becomes null; the isNull check stops a null being read as
            // text.
            return PlayerProfile(
                name = o.optString("name").takeIf { it.isNotEmpty() && !o.isNull("name") },
                avatar = o.optBoolean("avatar"),
                profile = parsed,
            )
        }
    }
}
