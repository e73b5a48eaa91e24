/*
 * Pairs a string with a filled flag that defaults to false.
 */
package at.tessera.buzzr.ui

internal class Part(val data: String, val filled: Boolean = false)
