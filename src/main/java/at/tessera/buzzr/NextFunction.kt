/*
 * Turns the engine's next step into a function from one game state to the next.
 */
package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState

/** Bound reference to [GameEngine.next]. */
private class NextFunction(private val engine: GameEngine) : (GameState) -> GameState {
    /**
     * Each call hands the state straight to the engine.
     */
    override fun invoke(state: GameState): GameState = engine.next(state)
}
