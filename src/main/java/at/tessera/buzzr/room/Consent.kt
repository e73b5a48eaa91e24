package at.tessera.buzzr.room

import org.json.JSONObject

enum class Consent {
    GAMES,
    NONE,
    FORGET,
    ;

    /**
     * Matching is exact and case-sensitive, and a missing field also gives null.
     */
    companion object {
        /** Reads the "consent" field; unknown values give null. */
        fun parse(json: String): Consent? = when (JSONObject(json).optString("consent")) {
            "games" -> GAMES
            "none" -> NONE
            "forget" -> FORGET
            else -> null
        }
    }
}
