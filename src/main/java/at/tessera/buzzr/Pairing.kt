package at.tessera.buzzr

/**
 * Only player is required; the rest default to empty or null.
 */
data class Pairing(
    val player: String,
    /** null: alles in Ordnung. Sonst die Frage, in Klartext. */
    val problem: String? = null,
    val next: List<String> = emptyList(),
    val paired: String? = null,
)
