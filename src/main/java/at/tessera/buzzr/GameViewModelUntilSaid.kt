package at.tessera.buzzr

/** The condition untilSaid waits for: the watched flag has gone false. */
fun negated(until: Boolean): Boolean = !until
