/*
 * Turns a player-profile JSON document into an immutable Profile with recent games, per-game seat
 * tables, first places, flairs, genre counts and themes; it also declares German user-facing texts
 * and scope strings. parse reads the top-level "firsts" and "flairs" blocks before looking at
 * "profile", so those survive when "profile" is absent and the result has known = false with
 * zeroed stats. The helpers objects, text, songOf and tableOf share the KEY pattern and drop or
 * null malformed entries instead of failing. Only the JSONObject constructor throws, on text that
 * is not a JSON object.
 */
package at.tessera.buzzr.room

import org.json.JSONArray
import org.json.JSONObject

/**
 * A player's profile as parsed from JSON.
 */
data class Profile(
    val known: Boolean,
    val firstPlayed: String? = null,
    val games: Int = 0,
    val wins: Int = 0,
    val solved: Int = 0,
    val missed: Int = 0,
    val recent: List<ProfileGame> = emptyList(),
    val firstsCount: Int = 0,
    val firsts: List<FirstPlace> = emptyList(),
    val flairs: List<Flair> = emptyList(),
    /** Positive counts per genre from the stats. Empty when unknown. */
    val genres: Map<String, Int> = emptyMap(),
    /** Themes from the firsts block with their counts. Empty when there are none. */
    val strong: List<StrongIn> = emptyList(),
) {
    /** Solved out of solved and missed, as a rounded whole percentage. Null when both are zero. */
    val rightPercent: Int?
        get() {
            // Adding half the divisor before integer division rounds half up: 2 solved and 1
            // missed give (200 + 1) / 3 = 67, and 1 solved and 2 missed give (100 + 1) / 3 = 33.
            val buzzes = solved + missed
            // Guards the division against zero, and also returns null if the counts sum to a
            // negative number.
            if (buzzes <= 0) return null
            return (solved * 100 + buzzes / 2) / buzzes
        }

    companion object {
        /**
         * Accepts 1 to 512 letters, digits, underscores or hyphens; a key that fails becomes null
         * while its seat or fellow is kept.
         */
        private val KEY = Regex("^[A-Za-z0-9_-]{1,512}$")

        fun parse(json: String): Profile {
            val root = JSONObject(json)
            val firstsBlock = root.optJSONObject("firsts")
            // Entries without a numeric song id are skipped; a missing millis reads 0 and an empty
            // "at" becomes null.
            val firsts =
                firstsBlock?.optJSONArray("songs")?.let(::objects)
                    ?.mapNotNull { o ->
                        val id = o.optJSONObject("song")?.optString("id")?.toLongOrNull()
                            ?: return@mapNotNull null
                        FirstPlace(
                            trackId = id,
                            millis = o.optInt("millis"),
                            at = o.optString("at").ifEmpty { null },
                        )
                    }
                    ?: emptyList()
            val flairs = Flair.parse(root.optJSONArray("flairs"))
            // Themes with a missing or empty name are skipped; a missing count reads 0.
            val strong =
                firstsBlock?.optJSONArray("themes")?.let(::objects)
                    ?.mapNotNull { o ->
                        StrongIn(o.optString("theme").ifEmpty { return@mapNotNull null }, o.optInt("count"))
                    }
                    ?: emptyList()
            // Comes from the block's own "count" field, not from the size of firsts, so the two
            // may differ.
            val firstsCount = firstsBlock?.optInt("count") ?: 0
            // Without a "profile" object the result keeps only the data parsed from the top-level
            // blocks.
            val person = root.optJSONObject("profile") ?: return Profile(
                known = false,
                firstsCount = firstsCount,
                firsts = firsts,
                flairs = flairs,
                strong = strong,
            )
            // A missing stats object leaves games, wins, solved and missed at 0 and genres empty.
            val stats = person.optJSONObject("stats")
            // Genres keep only keys whose value reads as a positive int, since optInt with default
            // 0 turns non-numeric values into 0, which is then dropped. Unlike firstPlayed, a
            // recent game's "at" stays an empty string when absent. Fellows run their key through
            // KEY as seats do.
            return Profile(
                known = true,
                firstPlayed = person.optString("firstPlayed").ifEmpty { null },
                games = stats?.optInt("games") ?: 0,
                wins = stats?.optInt("wins") ?: 0,
                solved = stats?.optInt("solved") ?: 0,
                missed = stats?.optInt("missed") ?: 0,
                recent = person.optJSONArray("recent")?.let(::objects)?.map { g ->
                    ProfileGame(
                        at = g.optString("at"),
                        place = g.optInt("place"),
                        players = g.optInt("players"),
                        points = g.optInt("points"),
                        songs = g.optJSONArray("songs")?.let(::objects)?.mapNotNull(::songOf) ?: emptyList(),
                        fellows = g.optJSONArray("with")?.let(::objects)?.map { w ->
                            Fellow(
                                name = text(w, "name"),
                                key = text(w, "key")?.takeIf { it.matches(KEY) },
                            )
                        }
                            ?: emptyList(),
                        table = g.optJSONObject("table")?.let(::tableOf),
                    )
                }
                    ?: emptyList(),
                genres =
                    stats?.optJSONObject("genres")?.let { o ->
                        o.keys().asSequence().mapNotNull { k -> o.optInt(k, 0).takeIf { it > 0 }?.let { k to it } }
                            .toMap()
                    }
                        ?: emptyMap(),
                firstsCount = firstsCount,
                firsts = firsts,
                flairs = flairs,
                strong = strong,
            )
        }

        /** A string that may be absent, empty or JSON `null` reads as absent; never `"null"`. */
        private fun text(obj: JSONObject, name: String): String? =
            obj.takeUnless { it.isNull(name) }?.optString(name)?.ifEmpty { null }

        /**
         * Returns null when "seats" is missing or empty, so such a game has no table at all.
         */
        private fun tableOf(o: JSONObject): GameTable? {
            val seats =
                o.optJSONArray("seats")?.let(::objects)
                    ?.map { s ->
                        GameTable.Seat(
                            name = text(s, "name"),
                            place = s.optInt("place"),
                            points = s.optInt("points"),
                            you = s.optBoolean("you"),
                            key = text(s, "key")?.takeIf { k -> k.matches(KEY) },
                        )
                    }
                    ?.takeIf { it.isNotEmpty() }
                    ?: return null
            // Songs without a numeric id are skipped, keeping the order of the rest.
            val songs =
                o.optJSONArray("songs")?.let(::objects)?.mapNotNull { s ->
                    val id = s.optString("id").toLongOrNull() ?: return@mapNotNull null
                    // Any missing or out-of-range value becomes null: with 3 seats, a by of 3 or
                    // the default -1 gives null, while 0 to 2 are kept.
                    val by = s.optInt("by", -1).takeIf { it in seats.indices }
                    GameTable.Song(
                        trackId = id,
                        title = text(s, "title"),
                        artist = text(s, "artist"),
                        albumId = s.optString("album").toLongOrNull(),
                        theme = text(s, "theme"),
                        by = by,
                        buzzes =
                            s.optJSONArray("buzzes")?.let(::objects)?.mapNotNull { b ->
                                val seat = b.optInt("seat", -1).takeIf { it in seats.indices } ?: return@mapNotNull null
                                // Buzzes reaching here have a seat in seats.indices; ones outside
                                // are dropped entirely rather than nulled like by, and a missing
                                // "at" reads 0.
                                GameTable.Buzz(
                                    seat = seat,
                                    atMillis = b.optInt("at"),
                                    right = b.optBoolean("right"),
                                    half = b.optBoolean("half"),
                                )
                            }
                                ?: emptyList(),
                    )
                }
                    ?: emptyList()
            // The seat numbers in by and in each buzz are positions in this seats list.
            return GameTable(seats, songs)
        }

        /**
         * Returns null without a numeric id; an album that is not numeric becomes null. Unlike
         * text, it does not check for JSON null.
         */
        private fun songOf(o: JSONObject): ProfileSong? {
            val id = o.optString("id").toLongOrNull() ?: return null
            return ProfileSong(
                trackId = id,
                title = o.optString("title").ifEmpty { null },
                artist = o.optString("artist").ifEmpty { null },
                albumId = o.optString("album").toLongOrNull(),
                genre = o.optString("genre").ifEmpty { null },
            )
        }

        /**
         * Non-object array elements are skipped; the remaining objects keep their array order.
         */
        private fun objects(arr: JSONArray): List<JSONObject> =
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
}

/**
 * German text telling the player what others can see on the profile and that it is allowed with
 * the passkey and can be turned off.
 */
const val PROFILE_SENTENCE =
    "Alle, die Buzzr spielen, können dein Profil öffnen: deine Stufe, was du freigeschaltet hast, deine Flairs, deine letzten Spiele und die Songs, auf denen du vorne liegst. Mit wem du gespielt hast, sehen sie nicht. Du erlaubst das mit deinem Passkey und kannst es jederzeit wieder ausschalten; deine Spiele merkt sich Buzzr weiter."

const val RANKS_BY_PASSKEY = "passkey"

/**
 * German text on keeping game results and showing times in the leaderboard; it states that turning
 * this off pauses it and data is deleted after 90 days of pause.
 */
const val RANKS_SENTENCE =
    "Buzzr merkt sich, wie deine Spiele ausgehen (Datum, Platz, Punkte und die Songs, die du erkannt hast), und zeigt deine Zeiten mit deinem Namen und deinem Tessera-Profilbild in der Bestenliste, auch Spielern anderer Runden. Du erlaubst das mit deinem Passkey. " +
    "Ausschalten pausiert nur: Nach 90 Tagen Pause wird gelöscht, schaltest du vorher wieder ein, ist alles wieder da. Sofort löschen kannst du jederzeit in den Einstellungen."

/**
 * The three scope strings share the "buzzr." prefix.
 */
const val SCOPE_PROFILE = "buzzr.profile"
const val SCOPE_GAMES = "buzzr.games"
const val SCOPE_FORGET = "buzzr.forget"
