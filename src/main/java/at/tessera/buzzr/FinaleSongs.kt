package at.tessera.buzzr

import at.tessera.buzzr.game.Challenge

/** Three songs for the finale, from a randomly picked playable pool. */
internal suspend fun GameViewModel.finaleSongs(setup: SetupState): List<Challenge.Song> {
    // random() throws on an empty playable list.
    val pack = setup.playable.random()
    return music.songs(pack, count = 3, cut = setup.cut(pack))
}
