package at.tessera.buzzr.buzzer

import kotlinx.coroutines.flow.SharedFlow

/**
 * Eine Quelle für Tastendrücke von Buzzern.
 */
interface BuzzerSource {
    /** Die ankommenden Tastendrücke. */
    val events: SharedFlow<BuzzEvent>
}
