package at.tessera.buzzr

import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState

/** [GameEngine.reveal] bound to the view model's engine, as a function. */
val GameViewModel.onReveal: (GameState) -> GameState
    get() = engine::reveal
