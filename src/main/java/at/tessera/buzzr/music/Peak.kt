package at.tessera.buzzr.music

/** Ein Peak im Frame [frame] und Band [band]. */
data class Peak(val frame: Int, val band: Int)
