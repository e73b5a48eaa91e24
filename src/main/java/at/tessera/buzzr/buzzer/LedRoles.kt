package at.tessera.buzzr.buzzer

import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Phase

object LedRoles {
    /**
     * The LED role for every player, given the game state [before] and the
     * state [after] that resulted from processing an event:
     *
     *  1. a player whose buzz just ended without solving shows wrong
     *  2. otherwise the role follows the phase of [after]
     */
    fun of(before: GameState?, after: GameState, countingDown: Boolean): Map<Int, LedRole> =
        after.players.associate { player ->
            player.id to roleOf(player.id, before, after, countingDown)
        }

    private fun roleOf(
        playerId: Int,
        before: GameState?,
        after: GameState,
        countingDown: Boolean,
    ): LedRole {
        // Checked before the phase, so a wrong answer shows WRONG whatever role the new phase
        // would give. A null before never matches.
        if (before?.phase == Phase.BUZZED &&
            before.buzzedPlayerId == playerId &&
            after.phase != Phase.BUZZED &&
            after.solvedBy != playerId
        ) return LedRole.WRONG

        return when (after.phase) {
            Phase.OPEN -> when {
                // Lockout wins over the countdown, so a locked-out player never shows COUNTDOWN or
                // ARMED.
                playerId in after.lockedOut -> LedRole.LOCKED
                countingDown -> LedRole.COUNTDOWN
                else -> LedRole.ARMED
            }
            Phase.BUZZED -> when (playerId) {
                // Every other player shows LOCKED, even one not in lockedOut.
                after.buzzedPlayerId -> LedRole.BUZZED
                else -> LedRole.LOCKED
            }
            Phase.REVEALED -> when (playerId) {
                after.solvedBy -> LedRole.RIGHT
                else -> LedRole.IDLE
            }
            // No else branch, so adding a Phase fails to compile until it gets a role here.
            Phase.READY, Phase.ROUND_END, Phase.FINALE_INTRO, Phase.GAME_END -> LedRole.IDLE
        }
    }
}
