/*
 * Sealed set of four states where only Shown carries a player profile, so a when over them can be
 * exhaustive.
 */
package at.tessera.buzzr.ui

import at.tessera.buzzr.room.PlayerProfile

internal sealed interface PlayerLook {
    data class Shown(val player: PlayerProfile) : PlayerLook

    data object Asking : PlayerLook

    data object Away : PlayerLook

    data object Hidden : PlayerLook
}
