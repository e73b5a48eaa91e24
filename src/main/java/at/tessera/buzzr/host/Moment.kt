/*
 * Lists what the host can react to, each moment fixed to one Mood through its constructor. Several
 * moments share a mood, so a mood alone does not say which moment happened.
 */
package at.tessera.buzzr.host

/**
 * A moment the host has something to say about.
 *
 * Each moment names the **face** that says it.
 */
enum class Moment(val mood: Mood) {
    WELCOME(Mood.SMIRK),
    RIGHT(Mood.IMPRESSED),
    WRONG(Mood.LAUGH),
    TEAM_WRONG(Mood.LAUGH),
    NOBODY(Mood.BORED),
    LEADS(Mood.SMIRK),
    TIED(Mood.BORED),
    TIE_BREAK(Mood.ANNOUNCE),
    FINALE(Mood.ANNOUNCE),
    CHAMPION(Mood.IMPRESSED),
    NO_CHAMPION(Mood.LAUGH),
    WINNER(Mood.IMPRESSED),
    NEXT_SONG(Mood.ANNOUNCE),
    LAST_CHANCE(Mood.ANNOUNCE),
    TAKES_LEAD(Mood.IMPRESSED),
    HALFTIME(Mood.SMIRK),
    LAST_SONG(Mood.ANNOUNCE),
    VETO(Mood.SULK),
    SETUP_HELLO(Mood.SMIRK),
    PLAYER_JOINED(Mood.SMIRK),
    THEME_PICKED(Mood.SMIRK),
    SETUP_IDLE(Mood.BORED),
    REMATCH(Mood.ANNOUNCE),
    ENCOURAGE(Mood.SMIRK),
    PHRASE(Mood.SMIRK),
    POKED(Mood.SULK),
    PARTLY(Mood.SMIRK),

    /**
     * FirstStart uses ONBOARD_IN for a newly created account, ONBOARD_GUEST for guests and
     * ONBOARD_MISS for refusals whose code is not silent.
     */
    ONBOARD(Mood.ANNOUNCE),
    ONBOARD_IN(Mood.IMPRESSED),
    ONBOARD_GUEST(Mood.SMIRK),
    ONBOARD_MISS(Mood.SULK),
    ASK_KNOWN(Mood.PUZZLED),

    /**
     * In FirstStart, KNOWN leads to Setup, and NEW is said in every turn that heads to practice.
     */
    KNOWN(Mood.SMIRK),
    NEW(Mood.ANNOUNCE),
    PRACTICE(Mood.ANNOUNCE),
}
