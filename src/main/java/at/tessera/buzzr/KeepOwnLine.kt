package at.tessera.buzzr

import at.tessera.buzzr.room.OwnLine

/** Keeps [line]'s clip for [seat] among the own lines. */
private suspend fun GameViewModel.keepOwnLine(
    seat: String,
    line: OwnLine,
): Boolean = ownLines.keep(seat, line.clip)
