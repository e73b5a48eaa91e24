package at.tessera.buzzr.buzzer

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Phone-as-buzzer: on-screen taps are emitted as buzz events under a
 * per-player buzzer id, in the same kind of stream real buzzers use.
 */
class ScreenBuzzers : BuzzerSource {
    /**
     * With 16 buffered slots and DROP_OLDEST, tryEmit never suspends. A burst beyond that loses
     * the oldest taps.
     */
    private val flow = MutableSharedFlow<BuzzEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val events: SharedFlow<BuzzEvent> = flow

    fun press(buzzerId: String) {
        flow.tryEmit(BuzzEvent(buzzerId))
    }

    companion object {
        private const val PREFIX = "screen-"

        /**
         * The buzzer id of a player's on-screen button.
         */
        fun idFor(playerId: Int): String = "$PREFIX$playerId"

        /**
         * Inverse of [idFor]: buzzer id → playerId, null for other ids.
         */
        fun playerOf(buzzerId: String): Int? =
            buzzerId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.toIntOrNull()
    }
}
