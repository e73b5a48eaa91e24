package at.tessera.buzzr.speech

/**
 * What was actually in the spoken transcript, measured against the current song's metadata.
 */
data class Heard(
    /** The recognised sentence. */
    val transcript: String,
    val title: Boolean,
    val artist: Boolean,
    /** Whether the spoken text matched the song's film/series (null when the song carries none). */
    val film: Boolean? = null,
    /** Whether this transcript was vetoed. */
    val vetoed: Boolean = false,
) {
    /** Both title and artist were hit. */
    val both get() = title && artist

    /** Title or artist was hit, but the answer is not right. */
    val partly get() = !right && (title || artist)

    /**
     * The answer is right if the spoken text points at the right song: title + artist, or a
     * film/series hit.
     */
    val right get() = film == true || both

    /** Pooling two takes: hits are combined; the transcript of the take with more hits is kept. */
    fun or(other: Heard): Heard {
        // A film counts as a hit only when it is true; null and false count as nothing.
        fun hits(h: Heard) = listOf(h.title, h.artist, h.film == true).count { it }
        return Heard(
            if (hits(other) > hits(this)) other.transcript else transcript,
            title || other.title,
            artist || other.artist,
            if (film == null && other.film == null) null else film == true || other.film == true,
        )
    }
}
