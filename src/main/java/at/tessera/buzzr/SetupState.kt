package at.tessera.buzzr

import at.tessera.buzzr.music.Access
import at.tessera.buzzr.music.Career
import at.tessera.buzzr.music.Cut
import at.tessera.buzzr.music.SongPool
import at.tessera.buzzr.music.Table
import at.tessera.buzzr.room.Member
import at.tessera.buzzr.room.RoomLink

data class SetupState(
    val names: List<String> = emptyList(),
    /** Parallel zu [names]: welche Farbe die Person hat. */
    val colors: List<Int> = emptyList(),
    val pools: List<SongPool>,
    /** Gewählte Pool-IDs. */
    val chosenPools: Set<String> = emptySet(),
    /** Ob die Host schon selbst die Pools gewählt hat. Solange nicht, liegen die Einsteiger-Pools
     *  vor. */
    val picked: Boolean = false,
    val listens: Boolean = true,
    /** Ob diese Person Fehler melden möchte. */
    val sendsCorrections: Boolean = true,
    /** Leichter Modus: ein voller Schnitt wird zur Hälfte. */
    val easy: Boolean = false,
    val target: Int = 5,
    val isLoading: Boolean = false,
    val error: String? = null,
    val room: RoomLink? = null,
    /** Wer im Raum sitzt, nach Id. */
    val members: Map<String, Member> = emptyMap(),
    val buzzerOf: Map<String, String> = emptyMap(),
    /** Siehe [Pairing]. */
    val pairing: Pairing? = null,
    /** null: alles in Ordnung. Sonst das Problem im Raum, in Klartext. */
    val roomProblem: String? = null,
    /** Ob der Tisch den Zugang zu den Pools bestimmt. */
    val career: Boolean = true,
    /** Id der Host des Raums; ihre Karriere trägt den Tisch. */
    val hostId: String? = null,
) {
    /**
     * Needs at least MIN_PLAYERS names and no load running.
     */
    val canStart: Boolean get() = names.size >= MIN_PLAYERS && !isLoading

    /** Der Tisch des Raums: die Karriere der Host und die der übrigen Mitglieder. */
    val table: Table
        get() {
            // Fehlt die Host unter den Mitgliedern, gilt eine leere Karriere.
            val host = members.values.find { it.id == hostId }?.career ?: Career()
            // Members without a career are left out; the host never appears among the others.
            return Table(
                host,
                members.values
                    .filter { it.id != hostId }
                    .mapNotNull { m -> m.career?.let { m.id to it } }
                    .toMap(),
            )
        }

    /** Zugang zu diesem Pool nach dem Tisch des Raums. */
    fun access(pool: SongPool): Access =
        if (career) table.access(pool)
        // career=false: alles ist offen.
        else Access.Open(Cut.All)

    /** Schnitt für diesen Pool; im leichten Modus wird ein voller Schnitt halbiert. */
    fun cut(pool: SongPool): Cut {
        val p = access(pool)
        // Access that is not Open also falls back to a full cut.
        val c = (p as? Access.Open)?.cut ?: Cut.All
        // In easy mode, Open(All) becomes Half, while Open(Half) stays Half.
        return if (easy && c == Cut.All) Cut.Half else c
    }

    /** Pools, auf die gerade Zugang besteht. */
    val playable: List<SongPool>
        get() = pools.filter { access(it) is Access.Open }

    /**
     * Chosen but closed pools drop out here yet stay in chosenPools.
     */
    val chosenPlayable: Set<String>
        get() = playable.map { it.id }.filter { it in chosenPools }.toSet()

    /**
     * Hat die Host noch nicht selbst gewählt, sind die offenen Einsteiger-Pools vorgewählt.
     */
    fun withStarters(): SetupState =
        if (picked) {
            // Once the host has picked, her own selection is kept as is.
            this
        } else {
            // This replaces the whole selection. The shelf must match the exact string.
            copy(
                chosenPools = pools
                    .filter { it.shelf == SongPool.STARTERS && access(it) is Access.Open }
                    .map { it.id }
                    .toSet(),
            )
        }

    companion object {
        const val MIN_PLAYERS = 2
        const val MAX_PLAYERS = 8
        /**
         * The default target of 5 is the first entry here.
         */
        val TARGETS = listOf(5, 8)
    }
}
