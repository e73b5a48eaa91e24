package at.tessera.buzzr.music

/**
 * Der **Katalog** der Genres: Farben, Stränge nach Frequenzbändern, Themen und
 * Deezer-Genre-ids. Der letzte Eintrag ([PLAIN]) fängt alles ohne Zuordnung auf.
 */
object Genres {

    /** Die id des Auffanggenres [plain]. */
    const val PLAIN: String = "helix"

    /**
     * Order in this list is part of its behaviour. plain is all.last(), so the "helix" entry must
     * stay at the end. ofDeezer uses find, so if two genres ever share a Deezer id, the earlier
     * entry wins. byTheme keeps the later genre when two entries list the same theme text. Theme
     * lookup is exact and case-sensitive: "Pop" matches but "pop" falls through to plain. The
     * strands helper reads tones and styles by strand index, so any list passed there needs at
     * least as many entries as strands. A shorter list throws while this object is being
     * initialised. Without tones, hues are spread evenly by index. Four strands get 0, 1/3, 2/3
     * and 1, and two strands get 0 and 1. Band ranges may overlap between strands, as punk's 8..20
     * and 18..28 do, and helix's two strands both cover 0..39 and differ only by tone. Each palette
     * lists four colours written as 0xAARRGGBB Longs. Parameters left out fall back to the Genre
     * defaults.
     */
    val all: List<Genre> = listOf(
        Genre(
            id = "pop",
            name = "Pop",
            palette = listOf(0xFFE0317EL, 0xFFFF7A6BL, 0xFFFFD34DL, 0xFF6AD7FFL),
            strands = strands(
                "Bass" bands 0..6,
                "Stimme" bands 16..25,
                "Synths" bands 26..39,
            ),
            themes = listOf(
                "Charts", "Pop", "Liebeslieder", "80er Balladen",
                "Sommerhits", "K-Pop", "Eurovision", "Synth-Pop",
            ),
            dashedRungs = true,
            width = 4.5f,
            bead = Bead.GLOSS,
            beat = OnBeat.BUBBLE,
            later = listOf("Liebeslieder", "Sommerhits", "80er Balladen"),
            niche = listOf("K-Pop", "Eurovision", "Synth-Pop"),
            deezer = listOf(132),
        ),
        Genre(
            id = "rock",
            name = "Rock",
            palette = listOf(0xFF9E1029L, 0xFFFF3B2BL, 0xFFFF9A1FL, 0xFFFFEAB0L),
            strands = strands(
                "Bass" bands 0..6,
                "Gitarren" bands 7..18,
                "Stimme" bands 19..27,
                "Becken" bands 30..39,
            ),
            themes = listOf("Rock", "Rock-Klassiker", "Hard Rock", "Grunge"),
            width = 2f,
            bead = Bead.SQUARE,
            twist = 1.25f,
            beat = OnBeat.EMBER,
            peak = OnPeak.EMBER,
            later = listOf("Rock-Klassiker", "Hard Rock"),
            niche = listOf("Grunge"),
            deezer = listOf(152),
        ),
        Genre(
            id = "metal",
            name = "Metal",
            palette = listOf(0xFF3A3D45L, 0xFF9AA3ADL, 0xFFFF4A1CL, 0xFFFFE3B8L),
            strands = strands(
                "Doublebass" bands 0..5,
                "Gitarrenwand" bands 6..16,
                "Stimme" bands 17..27,
                "Becken" bands 30..39,
                style = StrandStyle.JAG,
            ),
            themes = listOf("Metal"),
            width = 2f,
            twist = 0.6f,
            rungWidth = 0.6f,
            stepMillis = 50f,
            beadSize = 2f,
            beat = OnBeat.SPARK,
            deezer = listOf(464),
        ),
        Genre(
            id = "punk",
            name = "Punk",
            palette = listOf(0xFFFF2E88L, 0xFF00E1FFL, 0xFFFFE600L, 0xFFFFFFFFL),
            strands = strands(
                "Bass" bands 0..7,
                "Gitarre" bands 8..20,
                "Stimme" bands 18..28,
            ),
            themes = listOf("Punk", "Pop-Punk", "Emo"),
            width = 1.5f,
            bead = Bead.DOUBLE,
            twist = 1.3f,
            stepMillis = 80f,
            beadSize = 1.5f,
            beat = OnBeat.BURST,
            peak = OnPeak.NONE,
            later = listOf("Pop-Punk"),
            niche = listOf("Emo"),
        ),
        Genre(
            id = "hiphop",
            name = "Hip-Hop",
            palette = listOf(0xFF2D1E4FL, 0xFF7A3E9DL, 0xFFF2A541L, 0xFFFFE08AL),
            strands = strands(
                "Bass" bands 0..6,
                "Stimme" bands 14..24,
                tones = listOf(0.35f, 0.8f),
                styles = listOf(StrandStyle.FAT, StrandStyle.LINE),
            ),
            themes = listOf("Hip-Hop", "90er Rap", "Deutschrap"),
            bead = Bead.GLOSS,
            twist = 1.25f,
            stepMillis = 90f,
            beadSize = 0.5f,
            beat = OnBeat.RING,
            later = listOf("90er Rap"),
            niche = listOf("Deutschrap"),
            deezer = listOf(116),
        ),
        Genre(
            id = "rnb",
            name = "R&B & Soul",
            palette = listOf(0xFF3A0CA3L, 0xFF7209B7L, 0xFFF72585L, 0xFFFFC8DDL),
            strands = strands(
                "Bass" bands 0..7,
                "Keys" bands 8..15,
                "Stimme" bands 16..24,
                "Chor" bands 25..33,
                style = StrandStyle.RIBBON,
            ),
            themes = listOf("R&B", "Soul"),
            twist = 0.5f,
            rungWidth = 0.5f,
            stepMillis = 90f,
            beadSize = 0.5f,
            peak = OnPeak.BOKEH,
            later = listOf("Soul"),
            deezer = listOf(165),
        ),
        Genre(
            id = "funk",
            name = "Funk & Disco",
            palette = listOf(0xFF6A00F4L, 0xFFDB00B6L, 0xFFFFD000L, 0xFF00E5FFL),
            strands = strands(
                "Bass" bands 0..6,
                "Gitarre" bands 8..17,
                "Bläser" bands 18..27,
                "Hi-Hats" bands 32..39,
            ),
            themes = listOf("Funk", "Disco"),
            width = 1.5f,
            bead = Bead.GLOSS,
            twist = 1.25f,
            gloss = true,
            beat = OnBeat.GLINT,
            later = listOf("Disco"),
            deezer = listOf(169),
        ),
        Genre(
            id = "electro",
            name = "Elektro",
            palette = listOf(0xFF2B4DFFL, 0xFF00E0FFL, 0xFFB8FF3BL, 0xFFFF2BD6L),
            strands = strands(
                "Bass" bands 0..8,
                "Pads" bands 9..17,
                "Lead" bands 18..27,
                "Hi-Hats" bands 30..39,
                style = StrandStyle.NEON,
            ),
            themes = listOf(
                "Dance", "Electronic", "Techno", "Drum'n'Bass", "Eurodance", "90er Party",
            ),
            width = 2f,
            twist = 0.5f,
            rungWidth = 0.4f,
            stepMillis = 60f,
            later = listOf("Electronic", "Eurodance", "90er Party"),
            niche = listOf("Techno", "Drum'n'Bass"),
            deezer = listOf(113, 106),
        ),
        Genre(
            id = "indie",
            name = "Indie & Alternative",
            palette = listOf(0xFF3B3F4AL, 0xFF7D8597L, 0xFFE9E4D4L, 0xFFFF6F59L),
            strands = strands(
                "Band" bands 0..15,
                "Stimme" bands 16..39,
                style = StrandStyle.ECHO,
                tones = listOf(0.55f, 0.7f),
            ),
            themes = listOf(
                "Indie Rock", "Alternative", "Dream Pop", "Post-Punk", "Britpop", "New Wave",
            ),
            width = 1.6f,
            twist = 0.5f,
            rungWidth = 0.6f,
            beadSize = 0.75f,
            peak = OnPeak.DOT,
            later = listOf("Alternative", "Britpop", "New Wave"),
            niche = listOf("Dream Pop", "Post-Punk"),
            deezer = listOf(85),
        ),
        Genre(
            id = "jazz",
            name = "Jazz & Blues",
            palette = listOf(0xFF1D3557L, 0xFF6C8EBFL, 0xFFD4A24CL, 0xFFF1DCB0L),
            strands = strands(
                "Kontrabass" bands 0..7,
                "Klavier" bands 8..20,
                "Bläser" bands 18..30,
                style = StrandStyle.SMOKE,
            ),
            themes = listOf("Jazz", "Blues"),
            width = 2f,
            twist = 0.7f,
            stepMillis = 80f,
            gloss = true,
            beadSize = 0.75f,
            peak = OnPeak.NOTE,
            later = listOf("Blues"),
            deezer = listOf(129, 153),
        ),
        Genre(
            id = "country",
            name = "Country & Folk",
            palette = listOf(0xFF5A1E0EL, 0xFFC2401CL, 0xFFFF9A3CL, 0xFFFFE7A8L),
            strands = strands(
                "Gitarre" bands 0..15,
                "Stimme" bands 16..30,
                style = StrandStyle.ROPE,
            ),
            themes = listOf("Country", "Folk", "Indie Folk", "Singer-Songwriter"),
            twist = 0.8f,
            stepMillis = 80f,
            beadSize = 0.75f,
            beat = OnBeat.EMBER,
            later = listOf("Folk", "Singer-Songwriter"),
            niche = listOf("Indie Folk"),
            deezer = listOf(466),
        ),
        Genre(
            id = "reggae",
            name = "Reggae",
            palette = listOf(0xFF138A36L, 0xFFF9C80EL, 0xFFEA3546L, 0xFFFFE8A3L),
            strands = strands(
                "Bass" bands 0..7,
                "Offbeat-Gitarre" bands 10..20,
                "Stimme" bands 16..26,
                style = StrandStyle.RIBBON,
                tones = listOf(0f, 0.33f, 0.66f),
            ),
            themes = listOf("Reggae"),
            width = 4f,
            rungWidth = 0.7f,
            stepMillis = 100f,
            beadSize = 0.5f,
            beat = OnBeat.RING,
            ribbonAlpha = 0.5f,
            deezer = listOf(144),
        ),
        Genre(
            id = "schlager",
            name = "Schlager & Austropop",
            palette = listOf(0xFF1F6F4AL, 0xFFA8DADCL, 0xFFE63946L, 0xFFFFCF56L),
            strands = strands(
                "Band" bands 0..15,
                "Stimme" bands 16..30,
                tones = listOf(0.66f, 1f),
            ),
            themes = listOf(
                "Schlager", "Austropop", "Neue Deutsche Welle",
                "Deutsche 80er", "Malle", "Après-Ski",
            ),
            dashedRungs = true,
            width = 4f,
            bead = Bead.GLOSS,
            later = listOf("Austropop", "Deutsche 80er"),
            niche = listOf("Neue Deutsche Welle", "Malle", "Après-Ski"),
        ),
        Genre(
            id = "helix",
            name = "Alles andere",
            palette = listOf(0xFF7A5CFFL, 0xFFFF8AD8L, 0xFFFFD682L, 0xFF1FD6C1L),
            strands = strands(
                "Strang" bands 0..39,
                "Strang" bands 0..39,
                tones = listOf(1f, 0.33f),
            ),
            themes = emptyList(),
        ),
    )

    /** Das **Auffanggenre** ([PLAIN]): der letzte Katalogeintrag. */
    val plain: Genre = all.last()

    /** Thema (exakt) → Genre; bei einem doppelten Thema gewinnt das letzte Vorkommen. */
    private val byTheme: Map<String, Genre> =
        all.flatMap { g -> g.themes.map { it to g } }.toMap()

    /** Das Genre zum exakt geschriebenen Thema — oder [plain]. */
    fun ofTheme(theme: String?): Genre = byTheme[theme] ?: plain

    /** Nach einem Songpool. */
    fun of(pool: SongPool): Genre = ofTheme(pool.title)

    /** Das Katalog-Genre mit dieser id, außer dem Auffanggenre. */
    fun byId(id: String?): Genre? = all.find { it.id == id && !it.isPlain }

    /** Das Genre mit dieser Deezer-Genre-id; `null` ohne id oder ohne Treffer. */
    fun ofDeezer(id: Int?): Genre? =
        all.find { id != null && id in it.deezer }

    /**
     * Das **zählende** Genre eines Eintrags: ein Themen-Genre ohne Deezer-ids gewinnt,
     * sonst das Deezer-Genre, zuletzt das Themen-Genre. `null`, wenn keines passt.
     */
    fun counted(deezer: Int?, theme: String?): Genre? {
        // A theme with no match falls back to plain, which has no themes of its own. Turning that
        // result into null here lets the Deezer lookup below take over instead of settling on the
        // catch-all too early.
        val themed = ofTheme(theme).takeUnless { it.isPlain }
        // The order is deliberate. A themed genre with no Deezer ids (punk, schlager) can never be
        // reached through ofDeezer, so the theme must win for it. Otherwise the Deezer genre beats
        // the theme, and the theme is only a fallback. Examples: theme "Emo" with Deezer id 464
        // gives punk. Theme "Grunge" with 464 gives metal. Theme "Grunge" with a null id gives
        // rock. A null theme with 106 gives electro. No match on either side gives null, which
        // shown then turns into plain.
        return themed?.takeIf { it.deezer.isEmpty() } ?: ofDeezer(deezer) ?: themed
    }

    /** [counted], aber ohne Loch — das, was die Kachel *anzeigt*. */
    fun shown(deezer: Int?, theme: String?): Genre = counted(deezer, theme) ?: plain

    /**
     * Das am stärksten vertretene Genre der Themen, ohne [plain]; bei Gleichstand das
     * zuerst gezählte ([maxByOrNull] nimmt den *ersten* Höchststand). Ohne zählendes
     * Genre gewinnt der Auffang.
     */
    fun mostOf(themes: List<String>): Genre =
        themes.map { ofTheme(it) }
            .filterNot { it.isPlain }
            .groupingBy { it }.eachCount()
            .maxByOrNull { it.value }
            ?.key ?: plain

    /**
     * Die Stränge eines Genres aus Frequenzbändern. Optional:
     *  - [tones]: der Farbton je Strang; ohne sie verteilen sich die Töne gleichmäßig
     *    über 0..1 (ein einzelner Strang bekommt 0.5).
     *  - [styles]: die Form je Strang; ohne sie gilt [style] für alle.
     */
    private fun strands(
        vararg strands: Triple<String, Int, Int>,
        style: StrandStyle = StrandStyle.LINE,
        tones: List<Float>? = null,
        styles: List<StrandStyle>? = null,
    ): List<Strand> = strands.mapIndexed { i, (label, lowBand, highBand) ->
        Strand(
            label, lowBand, highBand,
            tone = tones?.get(i)
                ?: if (strands.size == 1) 0.5f else i / (strands.size - 1f),
            style = styles?.get(i) ?: style,
        )
    }

    /** Stranglabel mit Bandbereich, z. B. `"Bass" bands 0..6`. */
    private infix fun String.bands(range: IntRange): Triple<String, Int, Int> =
        Triple(this, range.first, range.last)
}
