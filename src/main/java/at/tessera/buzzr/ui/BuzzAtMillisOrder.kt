/*
 * Sorts buzzes by atMillis ascending, so the earliest buzz comes first.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.room.GameTable

internal class BuzzAtMillisOrder : Comparator<GameTable.Buzz> {
    override fun compare(a: GameTable.Buzz, b: GameTable.Buzz) = a.atMillis.compareTo(b.atMillis)
}
