package at.tessera.buzzr

/** Answers the opposite of a flag. */
private val negateOwnLineFlag: suspend (Boolean) -> Boolean = { !it }
