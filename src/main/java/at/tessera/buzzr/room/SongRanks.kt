package at.tessera.buzzr.room

import org.json.JSONObject

/**
 * Ranking data for one song. [times] are the ranked best times in millis;
 * [mine] maps a member id to that member's best so far; [top] holds name and
 * millis pairs.
 */
data class SongRanks(
    val trackId: Long,
    val count: Int,
    val times: List<Int>,
    val recordName: String?,
    val recordMillis: Int?,
    val mine: Map<String, Int>,
    val top: List<Pair<String, Int>> = emptyList(),
) {
    companion object {
        fun parse(trackId: Long, json: String): SongRanks {
            // Missing "times" or "count" throws, while "record", "mine" and "top" may be absent
            // and fall back to null or empty.
            val obj = JSONObject(json)
            // Times keep the order given, since nothing here sorts them.
            val times = obj.getJSONArray("times").let { array -> List(array.length()) { array.getInt(it) } }
            // A present record needs both name and millis, or getString/getInt throws.
            val record = obj.optJSONObject("record")
            val mineObj = obj.optJSONObject("mine")
            val mine = if (mineObj == null) emptyMap()
                       else mineObj.keys().asSequence().associateWith { mineObj.getInt(it) }
            val topArr = obj.optJSONArray("top")
            val top = if (topArr == null) emptyList<Pair<String, Int>>()
                      else List(topArr.length()) { topArr.getJSONObject(it) }
                           .map { it.getString("name") to it.getInt("millis") }
            return SongRanks(
                trackId = trackId,
                count = obj.getInt("count"),
                times = times,
                recordName = record?.getString("name"),
                recordMillis = record?.getInt("millis"),
                mine = mine,
                top = top,
            )
        }
    }
}
