package at.tessera.buzzr.room

import org.json.JSONObject

/**
 * The invite answer, read as one: the [room] link, the host's
 * [hostId] (`null` when missing or blank) and whether the host
 * is [known].
 */
data class HostSeat(val room: RoomLink, val hostId: String?, val known: Boolean) {
    companion object {
        /** Parses `{code, token, host}`. `null` when the body is not
         *  JSON or when [RoomLink.of] rejects the code and token.
         *  A missing `host` object gives no id and `known = false`. */
        fun parse(body: String): HostSeat? {
            // The JSONObject constructor throws on a body that is not JSON; that becomes null here
            // instead of an exception.
            val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
            val link = RoomLink.of(o.optString("code"), o.optString("token")) ?: return null
            val host = o.optJSONObject("host")
            // optString gives "" for a missing id, so the empty check turns both missing and empty
            // into null.
            val hostId = host?.optString("id")?.takeIf { it.isNotEmpty() }
            // No host object means known is false.
            val known = host?.optBoolean("known", false) ?: false
            return HostSeat(link, hostId, known)
        }
    }
}
