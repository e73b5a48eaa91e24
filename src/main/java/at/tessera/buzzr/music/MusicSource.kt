package at.tessera.buzzr.music

import at.tessera.buzzr.game.Challenge

/**
 * Quelle der Musik für die Runden.
 */
interface MusicSource {
    /** Die angebotenen Grundstoffe. */
    val pools: List<SongPool>

    /**
     * Lieder aus [pool], höchstens [count] gewünscht; [cut] schränkt die Auswahl ein.
     */
    suspend fun songs(pool: SongPool, count: Int, cut: Cut = Cut.All): List<Challenge.Song>
}
