/*
 * Holds a player's answers about being remembered and ranked, and derives which step comes next
 * from these flags. Changes return new instances: confirmed applies what the player said, after
 * applies a Consent, and declined records a refusal.
 */
package at.tessera.buzzr.room

data class Remember(
    val answered: Boolean,
    val ranked: Boolean,
    /** Wie zugestimmt wurde; [RANKS_BY_PASSKEY], wenn mit dem Passkey. */
    val wording: String?,
    val forgetOpen: Boolean = false,
    val withdrawOpen: Boolean = false,
    val tellOpen: Boolean = false,
    val shown: Boolean = false,
) {
    enum class Said { REMEMBER, PAUSE, FORGET, SHOW, HIDE }

    val byPasskey: Boolean
        get() = wording == RANKS_BY_PASSKEY

    /** Welcher Schritt gerade ansteht. */
    val step: Step
        get() = when {
            // WITHDRAW comes first, so an open withdrawal overrides even an unanswered question.
            withdrawOpen -> Step.WITHDRAW
            !answered -> Step.ASK
            // With consent worded other than RANKS_BY_PASSKEY, a ranked player is asked again,
            // e.g. answered and ranked gives ASK.
            !byPasskey -> if (ranked) Step.ASK else Step.REST
            // With passkey consent, any of ranking, open forget or open tell leads to CHECK.
            ranked || forgetOpen || tellOpen -> Step.CHECK
            else -> Step.REST
        }

    val mayRemember: Boolean get() = !forgetOpen

    val mayShow: Boolean
        get() = ranked && byPasskey && !forgetOpen

    fun confirmed(said: Said): Remember = when (said) {
        // Every branch records the answer as given by passkey; only PAUSE and FORGET keep
        // withdrawOpen, the rest reset it, and only SHOW sets shown.
        Said.REMEMBER -> Remember(
            answered = true, ranked = true, wording = RANKS_BY_PASSKEY,
            forgetOpen = forgetOpen, tellOpen = true,
        )
        Said.PAUSE -> Remember(
            answered = true, ranked = false, wording = RANKS_BY_PASSKEY,
            forgetOpen = forgetOpen, withdrawOpen = withdrawOpen, tellOpen = true,
        )
        Said.FORGET -> Remember(
            answered = true, ranked = false, wording = RANKS_BY_PASSKEY,
            forgetOpen = true, withdrawOpen = withdrawOpen, tellOpen = true,
        )
        Said.SHOW -> Remember(
            answered = true, ranked = true, wording = RANKS_BY_PASSKEY,
            forgetOpen = forgetOpen, tellOpen = true, shown = true,
        )
        Said.HIDE -> Remember(
            answered = true, ranked = true, wording = RANKS_BY_PASSKEY,
            forgetOpen = forgetOpen, tellOpen = true,
        )
    }

    fun after(consent: Consent): Remember = when (consent) {
        // copy keeps answered and wording; every consent closes tellOpen, and only FORGET also
        // closes forgetOpen.
        Consent.GAMES -> copy(ranked = true, tellOpen = false)
        Consent.NONE -> copy(ranked = false, tellOpen = false, shown = false)
        Consent.FORGET -> copy(ranked = false, shown = false, forgetOpen = false, tellOpen = false)
    }

    /**
     * Refusing opens a withdrawal only if ranking had been granted without the passkey; shown goes
     * back to false.
     */
    fun declined(): Remember = Remember(
        answered = true,
        ranked = false,
        wording = RANKS_BY_PASSKEY,
        forgetOpen = forgetOpen,
        withdrawOpen = withdrawOpen || (ranked && !byPasskey),
        tellOpen = tellOpen,
    )

    enum class Step { ASK, CHECK, WITHDRAW, REST }
}
