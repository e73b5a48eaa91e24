package at.tessera.buzzr.room

import org.json.JSONArray

/** How a member shows up on the room wall. */
enum class Flair(val id: String, val label: String, val kind: Kind) {
    /**
     * The id strings are what parse matches. Renaming one makes stored entries with the old id
     * drop out silently. Ids must stay unique, since the first match wins.
     */
    ROOKIE("rookie", "Rookie", Kind.LOYALTY),
    REGULAR("regular", "Regular", Kind.LOYALTY),
    VETERAN("veteran", "Veteran", Kind.LOYALTY),
    LEGEND("legend", "Legend", Kind.LOYALTY),

    QUICK_DRAW("quick-draw", "Quick Draw", Kind.SKILL),
    RECORD_HUNTER("record-hunter", "Record Hunter", Kind.SKILL),

    STREAK("streak", "Streak", Kind.ROAMING),
    ;

    enum class Kind { LOYALTY, SKILL, ROAMING }

    companion object {
        /** Decode a flairs array leniently, skipping entries with unknown ids. */
        fun parse(flairs: JSONArray?): List<Flair> =
            flairs?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.optString("id")?.let { id -> entries.firstOrNull { it.id == id } }
                }
            } ?: emptyList()
    }
}
