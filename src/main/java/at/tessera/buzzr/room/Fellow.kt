/*
 * Plain value pair of an optional name and an optional key.
 */
package at.tessera.buzzr.room

data class Fellow(val name: String?, val key: String?)
