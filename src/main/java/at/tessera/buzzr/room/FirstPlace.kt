package at.tessera.buzzr.room

/** A track's fastest solve. */
data class FirstPlace(val trackId: Long, val millis: Int, val at: String? = null)
