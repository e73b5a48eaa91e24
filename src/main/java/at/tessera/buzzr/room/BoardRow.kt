/*
 * Holds one named board row's counts and an optional key string.
 */
package at.tessera.buzzr.room

data class BoardRow(
    val name: String,
    val records: Int,
    val podium: Int,
    val songs: Int,
    val best: Int,
    val key: String?,
)
