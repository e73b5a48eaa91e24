package at.tessera.buzzr

import at.tessera.buzzr.game.BuzzTime
import at.tessera.buzzr.speech.Heard

/**
 * One settled buzz: who buzzed for which song, when, and how it was judged.
 */
data class BuzzNote(
    override val song: Int,
    override val playerId: Int,
    override val atMillis: Int,
    val spokeAfterMillis: Int?,
    val judgedAfterMillis: Int,
    val heard: Heard?,
    val right: Boolean,
) : BuzzTime {
    /**
     * A wrong buzz whose heard answer was not a film and whose title differs from its artist.
     */
    val half: Boolean
        get() = !right && heard != null && heard.film != true && heard.title != heard.artist
}
