/*
 * Lists the four bead kinds as plain enum constants, with no data or behavior.
 */
package at.tessera.buzzr.music

enum class Bead {
    ROUND,
    GLOSS,
    SQUARE,
    DOUBLE,
}
