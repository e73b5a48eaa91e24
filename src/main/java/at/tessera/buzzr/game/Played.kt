package at.tessera.buzzr.game

/** A played challenge with its outcome. */
data class Played(
    val challenge: Challenge,
    val solvedBy: Int?,
    val missed: List<Int> = emptyList(),
)
