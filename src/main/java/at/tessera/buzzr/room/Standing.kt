package at.tessera.buzzr.room

/**
 * Where one take lands against the song's ranks.
 * Nulls where the member isn't ranked.
 */
data class Standing(
    val place: Int?,        // this take's place; null = member not ranked
    val of: Int,            // ranked singers on this song
    val beyond: Boolean,    // placed after every carried time while more are ranked
    val newRecord: Boolean, // this take sets the song's record (or starts it)
    val ownBest: Int?,      // this singer's earlier best, if better than this take
    val recordName: String?,
    val recordMillis: Int?,
) {
    companion object {
        fun of(ranks: SongRanks, millis: Int, member: Member?): Standing {
            // Unranked or absent members get no place, only the song's totals and record.
            if (member == null || !member.ranked) {
                return Standing(null, ranks.count, false, false, null,
                    ranks.recordName, ranks.recordMillis)
            }
            val prior = ranks.mine[member.id]
            // the take counts with the better of it and the singer's earlier best
            val time = minOf(millis, prior ?: Int.MAX_VALUE)
            // Only strictly faster times count, so a tie shares the better place.
            val better = ranks.times.count { it < time }
            val place = better + 1
            // A singer's first ranked take adds them to the count.
            val of = ranks.count + if (prior == null) 1 else 0
            return Standing(
                place = place,
                of = of,
                beyond = better == ranks.times.size && ranks.times.size < ranks.count,
                newRecord = time == millis &&
                        (ranks.recordMillis == null || millis < ranks.recordMillis),
                ownBest = prior?.takeIf { it < millis },
                recordName = ranks.recordName,
                recordMillis = ranks.recordMillis,
            )
        }
    }
}
