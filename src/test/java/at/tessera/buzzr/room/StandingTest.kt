package at.tessera.buzzr.room

import at.tessera.buzzr.game.Tempo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the reveal reads of a solved song: the take's tempo class and where it stands in the song's ranks. */
class StandingTest {
    @Test
    fun tempoAndStandingKeepTheirBounds() {
        assertEquals(Tempo.ON_FIRE, Tempo.of(2500))
        assertEquals(Tempo.DAMN_FAST, Tempo.of(5000))
        assertEquals(Tempo.QUICK, Tempo.of(5001))
        assertEquals(Tempo.JUST, Tempo.of(Int.MAX_VALUE))

        // Five ranked, three times carried: Ann holds the record, Ben's earlier best is 4000.
        val ranks = SongRanks(1001L, 5, listOf(2000, 3000, 4000), "Ann", 2000, mapOf("ben" to 4000))
        val ben = Member("ben", "Ben", keeps = true, ranked = true)
        val tie = Standing.of(ranks, 3000, ben)
        assertEquals(2 to 5, tie.place to tie.of)
        assertFalse(tie.newRecord)
        assertNull(tie.ownBest)
        // A slower take counts with the singer's earlier best, which the reveal names.
        val slower = Standing.of(ranks, 4500, ben)
        assertEquals(3 to 4000, slower.place to slower.ownBest)
        // A newcomer behind every carried time is counted in, and placed beyond them.
        val late = Standing.of(ranks, 9000, Member("cleo", "Cleo", keeps = true, ranked = true))
        assertEquals(4 to 6, late.place to late.of)
        assertTrue(late.beyond)
        assertTrue(Standing.of(ranks, 1500, ben).newRecord)
        val unranked = Standing.of(ranks, 1500, Member("dan", "Dan", keeps = true))
        assertEquals(null to 5, unranked.place to unranked.of)
        assertFalse(unranked.newRecord)
        assertEquals("Ann", unranked.recordName)
    }
}
