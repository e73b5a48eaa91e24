package at.tessera.buzzr

/** Wann ein Spieler zuletzt da war. */
data class SeatPing(
    val player: String,
    val at: Long,
)
