package at.tessera.buzzr

/** Suspending negation of [value]. */
suspend fun negate(value: Boolean): Boolean = !value
