package at.tessera.buzzr

import at.tessera.buzzr.game.Round
import at.tessera.buzzr.music.SongPool

/**
 * One Song round on [theme] with five tracks; fails if the theme has fewer playable songs.
 */
internal suspend fun GameViewModel.songRound(theme: SongPool, setup: SetupState): Round {
    val fresh = music.songs(theme, count = 5, cut = setup.cut(theme))
    // error() throws IllegalStateException, so no partial round is returned.
    if (fresh.size < 5) {
        error("„${theme.title}“ hat zu wenige abspielbare Songs.")
    }
    return Round("Erkennst du den Song? · ${theme.title}", fresh)
}
