/*
 * A plain enum of beat effect kinds, with NONE listed first.
 */
package at.tessera.buzzr.music

enum class OnBeat { NONE, BUBBLE, EMBER, SPARK, BURST, RING, GLINT }
