/*
 * Plain value holder for song, playerId, atMillis and the right and half flags.
 */
package at.tessera.buzzr.room

data class Buzzed(val song: Int, val playerId: Int, val atMillis: Int, val right: Boolean, val half: Boolean)
