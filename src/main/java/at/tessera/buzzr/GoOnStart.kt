/*
 * Wraps a GameEngine as a GameState-to-GameState function, passing each state to its start method.
 */
package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState

internal class GoOnStart(private val receiver: GameEngine) : (GameState) -> GameState {
    override fun invoke(state: GameState): GameState = receiver.start(state)
}
