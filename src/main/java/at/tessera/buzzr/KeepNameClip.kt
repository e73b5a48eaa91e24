package at.tessera.buzzr

// Stores a fetched name clip for the given seat.
internal suspend fun keepNameClip(model: GameViewModel, seat: String, bytes: ByteArray) {
    // Runs on the caller's dispatcher; awaitNameClip calls it on IO.
    model.nameClips.keep(seat, bytes)
}
