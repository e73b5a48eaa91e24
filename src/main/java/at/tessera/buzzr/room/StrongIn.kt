/*
 * Pairs a theme string with a count, as a plain data class.
 */
package at.tessera.buzzr.room

data class StrongIn(val theme: String, val count: Int)
