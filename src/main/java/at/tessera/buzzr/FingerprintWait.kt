package at.tessera.buzzr

/**
 * Waits for the running fingerprint job, if there is one.
 */
suspend fun GameViewModel.awaitFingerprint(): Unit? {
    // Null means no job was running; Unit means one has completed.
    val job = fingerprintJob ?: return null
    return job.join()
}
