package at.tessera.buzzr.music

/**
 * The host's career and the others', and what access they give to a pool.
 */
data class Table(
    val host: Career = Career(),
    val others: Map<String, Career> = emptyMap(),
) {
    /**
     * What opens.
     *
     * If the host has a cut, the widest of the host's and the others' cuts
     * opens. Otherwise the widest of the others' cuts opens, together with
     * its key; with none at all it stays locked, with what the host misses.
     */
    fun access(pool: SongPool): Access {
        host.cut(pool)?.let { cut ->
            val cuts = others.values.mapNotNull { it.cut(pool) } + cut
            // On a tie the first match wins, so an other's cut is preferred to an equal cut from
            // the host.
            val widest = cuts.maxBy { width(it) }
            return Access.Open(widest)
        }
        val othersCuts = others.mapNotNull { (name, career) ->
            career.cut(pool)?.let { name to it }
        }
        // Null when nobody has a cut, so the code falls through to Locked.
        othersCuts.maxByOrNull { (_, cut) -> width(cut) }?.let { (name, cut) ->
            return Access.Open(cut, name)
        }
        return Access.Locked(host.missing(pool).orEmpty())
    }

    /** How much a cut lets you choose from, so cuts can be ranked. */
    private fun width(cut: Cut): Int = when (cut) {
        // This outranks any Top with fewer than 1000 places. Half ties a Top of 2, and Third ties
        // a Top of 1.
        Cut.All -> 1000
        Cut.Half -> 2
        is Cut.Top -> cut.places
        Cut.Third -> 1
    }
}
