package at.tessera.buzzr.ui

import at.tessera.buzzr.room.Board

/** What the board is showing. */
internal sealed interface BoardLook {
    /** A board is on display. */
    data class Shown(val board: Board) : BoardLook

    /**
     * Asking and Away carry no board; only Shown holds one.
     */
    data object Asking : BoardLook

    data object Away : BoardLook
}
