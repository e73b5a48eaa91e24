package at.tessera.buzzr

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.music.Opened

/** One thing opened for a player, with the song (if it had one) that opened it. */
data class OpenedFor(val player: String, val opened: Opened, val song: Challenge.Song?)
