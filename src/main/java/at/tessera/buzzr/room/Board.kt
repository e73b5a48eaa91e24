/*
 * Parses a room's board JSON into a song count and a list of rows, keeping only entries that are
 * objects with a non-empty name.
 */
package at.tessera.buzzr.room

import org.json.JSONObject

/** A room's board, parsed from raw JSON. */
data class Board(val songs: Int, val rows: List<BoardRow>) {
    companion object {
        fun parse(json: String): Board {
            val root = JSONObject(json)
            // With no rows array the range is empty, so the board gets no rows; absent number
            // fields read as 0 through optInt.
            val list = root.optJSONArray("rows")
            return Board(
                songs = root.optInt("songs"),
                rows = (0 until (list?.length() ?: 0)).mapNotNull {
                    val row = list?.optJSONObject(it) ?: return@mapNotNull null
                    val name = row.optString("name")
                    if (name.isEmpty()) return@mapNotNull null // a name is what makes it a row
                    BoardRow(
                        name = name,
                        records = row.optInt("records"),
                        podium = row.optInt("podium"),
                        songs = row.optInt("songs"),
                        best = row.optInt("best"),
                        // Missing or malformed keys become null.
                        key = row.optString("key").takeIf { !row.isNull("key") && Regex("^[A-Za-z0-9_-]{1,512}$").matches(it) },
                    )
                },
            )
        }
    }
}
