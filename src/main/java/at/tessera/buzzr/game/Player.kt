package at.tessera.buzzr.game

/** One player: an id, a name and a score. */
data class Player(
    val id: Int,
    val name: String,
    val score: Int = 0,
    /** Color index; defaults to the player's id. */
    val color: Int = id,
)
