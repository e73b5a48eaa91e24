package at.tessera.buzzr.music

/**
 * A part the cube lights to the music, taken from a range of the
 * fingerprint's bands.
 */
data class Strand(
    val name: String,
    /** Band range in the fingerprint, inclusive. */
    val low: Int,
    val high: Int,
    val tone: Float,
    val style: StrandStyle = StrandStyle.LINE,
)
