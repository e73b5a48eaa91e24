package at.tessera.buzzr.music

/** One genre's whole DNA: what it turns, when it's sung, and its look. */
data class Genre(
    val id: String,
    val name: String,
    /** Theme colours. */
    val palette: List<Long>,
    /** The strands this genre weaves into the helix. */
    val strands: List<Strand>,
    /** Radio themes that mean this genre. */
    val themes: List<String>,
    /** Glossy? */
    val gloss: Boolean = false,
    // The look — tuned per genre: bulk, beads, rungs, and how fast the helix turns.
    val width: Float = 3f,
    val bead: Bead = Bead.ROUND,
    val beadSize: Float = 1f,
    /** Rung width scale (1f = full). */
    val rungWidth: Float = 1f,
    val stepMillis: Float = 70f,
    val dashedRungs: Boolean = false,
    /** Turn speed factor; the plain helix ignores it. */
    val twist: Float = 1f,
    /** How the helix answers the pulse. */
    val beat: OnBeat = OnBeat.NONE,
    val peak: OnPeak = OnPeak.STAR,
    /** How present the ribbon sheets are. */
    val ribbonAlpha: Float = 0.28f,
    val later: List<String> = emptyList(),
    val niche: List<String> = emptyList(),
    /** Deezer genre ids. */
    val deezer: List<Int> = emptyList(),
) {
    /** Whether this is the plain helix genre. */
    val isPlain: Boolean get() = id == "helix"
    /** The turn speed, in radians per milli. Plain has one fixed rate; others turn once per four
     *  beats when the tempo is known, otherwise the plain rate scaled by [twist]. */
    fun turnPerMilli(beatMillis: Float?): Float =
        if (isPlain) PLAIN_TURN
        else if (beatMillis != null) 2f * Math.PI.toFloat() / (4f * beatMillis) * twist
        else PLAIN_TURN * twist
    /**
     * PLAIN_TURN is in radians per milli, so one full turn takes about 1.7 seconds (6.283 /
     * 0.00366 ≈ 1717 ms). turnPerMilli uses it as is for the plain helix, and times twist for
     * other genres when the tempo is unknown. For comparison, a known 500 ms beat gives 2π / 2000
     * ≈ 0.00314.
     */
    companion object { const val PLAIN_TURN = 0.00366f }
}
