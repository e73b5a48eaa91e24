/*
 * Turns the engine's start into a state-to-state function.
 */
package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState

/**
 * The bound reference keeps this engine instance for every later call.
 */
fun start(engine: GameEngine): (GameState) -> GameState =
    engine::start
