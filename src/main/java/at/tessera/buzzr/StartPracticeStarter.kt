package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState

/**
 * The engine's start, as a function from one game state to the next.
 */
internal fun GameEngine.starter(): (GameState) -> GameState = this::start
