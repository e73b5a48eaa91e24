/*
 * Runs the music source against the server that stubs/run starts, and checks the pure rules around
 * it: Career deciding which pools open and how far (Cut), the Genres mapping, Fingerprint and
 * SongShape on a synthetic signal, and preview-link expiry. Network calls suspend, so those tests
 * run inside runBlocking. The counts asserted, such as 18 songs in playlist:1, hold only for that
 * server's fixed data.
 */
package at.tessera.buzzr.music

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The music source against the music stand-in of stubs/ (started by stubs/run), and its rules. */
class DeezerSourceTest {
    private val source = DeezerSource()
    /**
     * Throws if no pool has the id.
     */
    private fun pool(id: String) = source.pools.first { it.id == id }

    @Test
    fun dealsTheAskedCountWithinTheCut() = runBlocking {
        // Top(4) limits the deal to songs ranked 1 to 4; three are asked for and three come back.
        val charts = source.songs(pool("chart:0"), 3, Cut.Top(4))
        assertEquals(3, charts.size)
        assertTrue(charts.all { it.rank in 1..4 && it.theme == "Charts" && it.previewUrl.isNotEmpty() })

        val starters = pool("playlist:1")
        val third = source.songs(starters, 10, Cut.Third)
        // playlist:1 holds 18 songs, so Third allows 6, and asking for 10 still gives 6.
        assertEquals(6, third.size)
        val all = source.songs(starters, 30, Cut.All)
        assertEquals(18, all.size)
        // Playlist songs carry rank 0 and, in this playlist, no film.
        assertTrue(all.all { it.rank == 0 && it.film == null })
        assertEquals(listOf("Mira"), all.first { it.title == "Tanz mit mir" }.guests)

        val films = source.songs(pool("playlist:2"), 2, Cut.All)
        // In playlist:2 every song's film is its album.
        assertTrue(films.all { it.film == it.album && it.film != null })
    }

    @Test
    fun anUnknownTrackGivesNoSong() = runBlocking {
        // An unknown track gives an empty list and no album, not an error.
        assertTrue(DeezerSource.tracks(listOf(42L)).isEmpty())
        assertNull(DeezerSource.trackAlbum(42L))
        val practice = DeezerSource.tracks(listOf(3580188661L, 884025L))
        // Songs come back in the order of the ids asked for.
        assertEquals(listOf(3580188661L, 884025L), practice.map { it.trackId })
    }

    @Test
    fun aSongsGenreComesFromItsAlbum() = runBlocking {
        val song = DeezerSource.tracks(listOf(1007L)).single()
        val genre = DeezerSource.albumGenre(song.albumId!!)
        assertEquals("hiphop", Genres.ofDeezer(genre)?.id)
        assertEquals("punk", Genres.counted(464, "Emo")?.id)
        assertEquals("metal", Genres.counted(464, "Grunge")?.id)
        assertEquals(Genres.plain, Genres.shown(null, "nothing"))
    }

    @Test
    fun careerOpensThemesByLevelAndGenre() {
        val pop = pool("chart:132")
        val starters = pool("playlist:1")
        val fresh = Career()
        // A fresh career keeps the pop chart and chart:0 closed, gives the starter playlist a
        // third and playlist:2 in full.
        assertNull(fresh.cut(pop))
        assertEquals(Cut.Third, fresh.cut(starters))
        assertEquals(Cut.All, fresh.cut(pool("playlist:2")))
        assertNull(fresh.cut(pool("chart:0")))
        // 20 solved songs open chart:0 down to rank 10.
        assertEquals(Cut.Top(10), Career(solved = 20).cut(pool("chart:0")))
        assertEquals(Cut.Half, fresh.after(listOf("pop")).cut(pop))
        // One solved pop song opens half of the pop pool; eleven open all of it.
        assertEquals(Cut.All, fresh.after(List(11) { "pop" }).cut(pop))

        // Of the genres solved, null opens nothing and "pop" opens the Pop pool; song is 1, the
        // place of "pop" in the list passed.
        val opened = fresh.opens(listOf(null, "pop"), source.pools)
        assertEquals(listOf("Pop"), opened.map { it.title })
        assertEquals(1, opened.single().song)
        // Songs with no genre still count towards the level: ten of them reach EARWORM.
        assertEquals(Level.EARWORM, fresh.after(List(10) { null }).level)
    }

    @Test
    fun fingerprintFindsTheToneAndTheBeat() {
        val rate = 22050
        // A 440 Hz tone with a low thump every half second: 120 beats a minute.
        val samples = FloatArray(rate * 20) { n ->
            val t = n.toDouble() / rate
            val since = t % 0.5
            (0.3 * sin(2 * PI * 440 * t) + 0.6 * exp(-since * 30) * sin(2 * PI * 60 * t)).toFloat()
        }
        val print = Fingerprint.of(samples, rate)
        assertTrue(print.peaks.isNotEmpty())
        // The band holding the most peaks is taken as the tone's band.
        val toneBand = print.peaks.groupingBy { it.band }.eachCount().maxBy { it.value }.key
        // Band edges rise from 100 Hz to 8 kHz in 40 log steps, so 440 Hz lies in band 13.
        assertEquals(13, toneBand)
        val beat = SongShape(print).beatMillis
        assertNotNull(beat)
        // The beat must come within 60 ms of 500 ms.
        assertTrue("beat $beat", abs(beat!! - 500f) < 60f)
        // One second of silence yields no peaks.
        assertTrue(Fingerprint.of(FloatArray(rate), rate).peaks.isEmpty())
    }

    @Test
    fun anExpiringPreviewIsRenewed() = runBlocking {
        val now = System.currentTimeMillis() / 1000
        // A link expiring 10 s ahead counts as expiring; one an hour ahead, or with no expiry at
        // all, does not.
        assertTrue(DeezerSource.isExpiring("http://x/p.mp3?hdnea=exp=${now + 10}~acl=/*"))
        assertFalse(DeezerSource.isExpiring("http://x/p.mp3?hdnea=exp=${now + 3600}"))
        assertFalse(DeezerSource.isExpiring("http://x/p.mp3"))
        // freshPreview asks the server for a new link for track 1001, which must not itself be
        // expiring.
        val fresh = DeezerSource.freshPreview(1001L)
        assertNotNull(fresh)
        assertFalse(DeezerSource.isExpiring(fresh!!))
    }
}
