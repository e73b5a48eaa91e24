package at.tessera.buzzr

/** Answers a flag as it is. */
private val sayInFrontGate: suspend (Boolean) -> Boolean = { it }
