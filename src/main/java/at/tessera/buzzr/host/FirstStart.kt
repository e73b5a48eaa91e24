package at.tessera.buzzr.host

/**
 * The first-start script, as data — so that what the host says and does on
 * its first start is decided in one place and read without a UI around
 * it.
 */
object FirstStart {

    /** Where the host goes once it has spoken. */
    enum class Then {
        /** On to practice. */
        PRACTICE,
        /** On to Setup. */
        SETUP,
        /** Stay where we are. */
        STAY,
    }

    /** Everything there is to do about a player who just steered in. */
    enum class Arrival {
        /** The host already had an account: nothing to do. */
        IGNORED,
        /** There is a choice on this screen to steer. */
        STEERS,
        /** Something is being explained: wait for it. */
        WAITS,
        /** Back to Setup. */
        SETUP,
    }

    /**
     * The moments in says are spoken in order, then the host moves on as then says.
     */
    data class Turn(val says: List<Moment>, val then: Then)

    /**
     * A sign-in the cloud accepted. A created account is welcomed and goes
     * to practice, a known one goes to Setup.
     */
    fun signedIn(created: Boolean, known: Boolean = false): Turn = when {
        /**
         * Checked before known, so an account both created and known is welcomed as new.
         */
        created -> Turn(listOf(Moment.ONBOARD_IN, Moment.NEW), Then.PRACTICE)
        /**
         * A known account skips the welcome and NEW and goes straight to Setup.
         */
        known -> Turn(listOf(Moment.KNOWN), Then.SETUP)
        else -> Turn(listOf(Moment.NEW), Then.PRACTICE)
    }

    /**
     * A host stepping in as a guest — on to practice, unless they have
     * practised already.
     */
    fun guest(practised: Boolean): Turn =
        if (practised) Turn(listOf(Moment.ONBOARD_GUEST), Then.SETUP)
        else Turn(listOf(Moment.ONBOARD_GUEST, Moment.NEW), Then.PRACTICE)

    /**
     * A sign-in that came back "no". A code in [SILENT] is not spoken
     * about at all; any other is answered with a miss.
     */
    fun failed(code: String): Turn =
        if (code in SILENT) Turn(emptyList(), Then.STAY)
        else Turn(listOf(Moment.ONBOARD_MISS), Then.STAY)

    /**
     * What a player who just steered in means. One verb ("here, that's me"),
     * four meanings, and only one of them is a choice on this screen.
     */
    fun arrival(hadAccount: Boolean, choosing: Boolean, explaining: Boolean): Arrival = when {
        // Order decides: a host who had an account is ignored even while choosing or explaining.
        hadAccount -> Arrival.IGNORED
        choosing -> Arrival.STEERS
        explaining -> Arrival.WAITS
        else -> Arrival.SETUP
    }

    /**
     * A player stepped in and the cloud refused the identification.
     *
     * **Asked is said; merely done is not.** While choosing, the refusal is
     * said unless it came late; otherwise it is noticed unless its code is
     * in [SILENT].
     */
    fun failure(choosing: Boolean, late: Boolean, code: String): Failure =
        when {
            // Choosing wins over the code: a cancelled or denied refusal is still said unless it
            // came late.
            choosing -> if (late) Failure.QUIET else Failure.SAID
            // Codes match exactly, so "Cancelled" is not silent.
            code in SILENT -> Failure.QUIET
            else -> Failure.NOTICED
        }

    /**
     * After a refused sign-in: back to the choice only for a host who had
     * an account and is not playing.
     */
    fun returnsToChoice(hadAccount: Boolean, playing: Boolean): Boolean =
        hadAccount && !playing

    /** Whether the sign-in is offered at all: only while signed out. */
    fun shows(signedIn: Boolean): Boolean = !signedIn

    /** How a cloud refusal makes itself heard. */
    enum class Failure { SAID, NOTICED, QUIET }

    /** Failure codes that are not spoken about. */
    private val SILENT = setOf("cancelled", "denied")
}
