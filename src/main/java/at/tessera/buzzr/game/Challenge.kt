package at.tessera.buzzr.game

/**
 * What a round asks for, with the [solution] to show.
 */
sealed interface Challenge {
    val solution: String

    data class Trivia(
        val question: String,
        val answers: List<String>,
        val correctIndex: Int,
        val category: String,
    ) : Challenge {
        /**
         * Throws if correctIndex is outside answers.
         */
        override val solution: String get() = answers[correctIndex]
    }

    data class Song(
        val title: String,
        val artist: String,
        val previewUrl: String,
        val album: String? = null,
        val albumId: Long? = null,
        val coverUrl: String? = null,
        val trackId: Long? = null,
        // Non-null: [solution] leads with the film instead of ending with the
        // artist.
        val film: String? = null,
        val theme: String? = null,
        // 0 = no chart position.
        val rank: Int = 0,
        // Featured artists; not part of [solution].
        val guests: List<String> = emptyList(),
    ) : Challenge {
        /**
         * Joined with an en dash. For example, film "F" and title "T" give "F – T". Without a
         * film, "T – A" for artist "A".
         */
        override val solution: String
            get() = if (film != null) "$film \u2013 $title" else "$title \u2013 $artist"
    }
}
