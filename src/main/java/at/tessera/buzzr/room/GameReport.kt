package at.tessera.buzzr.room

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.game.GameEngine
import at.tessera.buzzr.game.GameState
import at.tessera.buzzr.game.Player
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a finished game reports: one [SeatResult] per seat that maps to a
 * member, plus an optional whole-table timeline.
 */
data class GameReport(
    /** Client-generated id of the game. */
    val id: String,
    /** Number of seats in the game. */
    val players: Int,
    val results: List<SeatResult>,
    /** The whole-table timeline built by [tableOf], if any. */
    val table: JSONObject? = null,
) {
    /** The report body as a JSON string. */
    fun toJson(): String = JSONObject()
        .put("id", id)
        .put("players", players)
        .putOpt("table", table)
        .put("results", JSONArray(results.map { r ->
            JSONObject()
                .put("member", r.member)
                .put("place", r.place)
                .put("points", r.points)
                .put("missed", r.missed)
                .put("solved", JSONArray(r.solved.map {
                    JSONObject()
                        .put("source", "deezer")
                        .put("id", it.trackId.toString())
                        .putOpt("title", it.title)
                        .putOpt("artist", it.artist)
                        .putOpt("album", it.albumId?.toString())
                        .putOpt("genre", it.genre)
                }))
        }))
        .toString()

    companion object {
        /** Caps applied to the table timeline. */
        const val MAX_TABLE_SONGS = 60
        private const val MAX_BUZZES = 32
        // Buzz times are clamped to 0..120000 ms, so -5 becomes 0 and 130000 becomes 120000.
        private const val MAX_AT_MILLIS = 120_000

        /**
         * One game's results: a [SeatResult] per seat that [memberOf] maps to a
         * member; null with fewer than two players or when no seat maps to a
         * member. [tableOf] adds the timeline of songs and their buzzes.
         */
        fun of(
            id: String,
            state: GameState,
            /** Genre for a solved song. */
            genreOf: (Challenge.Song) -> String? = { null },
            /** Theme for a song, written into the table timeline. */
            themeOf: (Challenge.Song) -> String? = { null },
            /** Buzzes of the game, keyed by song index. */
            buzzes: List<Buzzed> = emptyList(),
            memberOf: (Player) -> String?,
        ): GameReport? {
            if (state.players.size < 2) return null
            // Ranking is computed once and shared with tableOf, so result places and table seats
            // agree.
            val ranking = GameEngine.ranking(state)
            // Seats with no member are left out of results but still appear in the table, without
            // a member key.
            val results = ranking.mapNotNull { (place, p) ->
                val member = memberOf(p) ?: return@mapNotNull null
                SeatResult(
                    member = member,
                    place = place,
                    points = p.score,
                    solved = state.played
                        .mapNotNull { it.takeIf { g -> g.solvedBy == p.id } }
                        .mapNotNull { g ->
                            val song = g.challenge as? Challenge.Song ?: return@mapNotNull null
                            // Songs without a track id are neither reported as solved nor listed
                            // in the table.
                            val trackId = song.trackId ?: return@mapNotNull null
                            ProfileSong(trackId, song.title, song.artist, song.albumId, genre = genreOf(song))
                        },
                    missed = state.played.count { it.missed.contains(p.id) && it.solvedBy != p.id },
                )
            }
            // Two or more players with no seat mapping to a member still yields null.
            if (results.isEmpty()) return null
            return GameReport(id, state.players.size, results,
                tableOf(state, ranking, themeOf, buzzes, memberOf))
        }

        /**
         * The shareable timeline: seats in ranking order, and each song with its
         * buzzes (capped at [MAX_BUZZES] per song, [MAX_TABLE_SONGS] songs).
         */
        fun tableOf(
            state: GameState, ranking: List<Pair<Int, Player>>,
            themeOf: (Challenge.Song) -> String?,
            buzzes: List<Buzzed>,
            memberOf: (Player) -> String?,
        ): JSONObject {
            // Seat numbers are positions in the ranking list and index into the seats array.
            // Players tied on place still get distinct seats.
            val seatOf = ranking.withIndex().associate { (i, rp) -> rp.second.id to i }
            val seats = ranking.map { (place, p) ->
                JSONObject().putOpt("member", memberOf(p)).put("name", p.name.take(24))
                    .put("place", place).put("points", p.score)
            }
            // i counts every played entry, including non-song challenges, so it lines up with
            // Buzzed.song. The cap applies after skipping, so it keeps up to 60 songs.
            val songs = state.played.withIndex().mapNotNull { (i, g) ->
                val song = g.challenge as? Challenge.Song ?: return@mapNotNull null
                val trackId = song.trackId ?: return@mapNotNull null
                // Dropping buzzes from players outside the ranking keeps seatOf.getValue below
                // from throwing. Only the first 32 in list order are kept.
                val spread = buzzes.filter { it.song == i && seatOf.containsKey(it.playerId) }
                    .take(MAX_BUZZES)
                JSONObject().put("source", "deezer").put("id", trackId.toString())
                    .putOpt("title", song.title.take(80))
                    .putOpt("artist", song.artist.take(80))
                    .putOpt("album", song.albumId?.toString())
                    .putOpt("theme", themeOf(song))
                    .putOpt("by", g.solvedBy?.let(seatOf::get))
                    .put("buzzes", JSONArray(spread.map { b ->
                        JSONObject().put("seat", seatOf.getValue(b.playerId))
                            .put("at", b.atMillis.coerceIn(0, MAX_AT_MILLIS))
                            .apply {
                                // Flags are written only when true, so readers must treat a
                                // missing key as false.
                                if (b.right) put("right", true)
                                if (b.half) put("half", true)
                            }
                    }))
            }.take(MAX_TABLE_SONGS)
            return JSONObject().put("seats", JSONArray(seats)).put("songs", JSONArray(songs))
        }
    }
}
