package at.tessera.buzzr

/**
 * Keeps the spoken clip of a name; the result tells whether it was kept.
 */
internal suspend fun GameViewModel.keepNameClip(name: String, bytes: ByteArray): Boolean = nameClips.keep(name, bytes)
