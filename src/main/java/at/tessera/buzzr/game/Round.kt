package at.tessera.buzzr.game

/** A round with its challenges in question order; points per challenge = round index + 1. */
data class Round(
    val title: String,
    val challenges: List<Challenge>,
    val kind: RoundKind = RoundKind.NORMAL,
)
