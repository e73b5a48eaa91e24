/*
 * Sealed set of listening states: recording, transcribing, done with what was heard, or failed
 * with a message.
 */
package at.tessera.buzzr

import at.tessera.buzzr.speech.Heard

sealed interface Listening {
    data object Recording : Listening
    data object Transcribing : Listening
    data class Done(val heard: Heard) : Listening
    data class Failed(val message: String) : Listening
}
