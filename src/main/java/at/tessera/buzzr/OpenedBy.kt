package at.tessera.buzzr

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.music.opens
import at.tessera.buzzr.room.Member

/** The pool id found for a song challenge's theme name — challenges store the name, not the id. */
fun themeIdOf(pools: List<SongPool>, song: Challenge.Song): String? =
    song.theme?.let { theme -> pools.firstOrNull { it.title == theme }?.id }

/**
 * What the played challenges opened for each player.
 * Players are matched by name to the room's members; an opened entry's song
 * index points into the songs that player solved.
 */
fun openedBy(
    state: GameState,
    members: Map<String, Member>,
    pools: List<SongPool>,
    genreOf: (Challenge.Song) -> String?,
): List<OpenedFor> = state.players.flatMap { player ->
    val member = members[player.name] ?: return@flatMap emptyList()
    // Players without a matching member or a career open nothing.
    val career = member.career ?: return@flatMap emptyList()
    val kept = state.played.filter { it.solvedBy == player.id }
    // Non-song challenges are dropped, so song indices count only this player's solved songs.
    val songs = kept.mapNotNull { it.challenge as? Challenge.Song }
    // An opened entry whose song index falls outside these songs gets a null song.
    career.opens(songs.map(genreOf), pools).map { opened ->
        OpenedFor(player.name, opened, opened.song?.let { songs.getOrNull(it) })
    }
}
