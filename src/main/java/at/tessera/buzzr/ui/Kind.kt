/*
 * Seven fixed kinds, listed with no behaviour attached.
 */
package at.tessera.buzzr.ui

internal enum class Kind { RECORD, SLEEVE, GUITAR, KEYS, MIC, HEADPHONES, DRUM }
