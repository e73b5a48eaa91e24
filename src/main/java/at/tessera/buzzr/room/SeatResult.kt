package at.tessera.buzzr.room

/** Ergebnis eines Mitspielers: Platz, Punkte, gelöste Lieder und verpasste Runden. */
data class SeatResult(
    val member: String,
    val place: Int,
    val points: Int,
    val solved: List<ProfileSong>,
    val missed: Int
)
