package at.tessera.buzzr.room

/**
 * Consent text for the public profile, shown as one sentence.
 */
const val PROFILE_SENTENCE =
    "Alle, die Buzzr spielen, können dein Profil öffnen: deine Stufe, was du freigeschaltet hast, deine Flairs, deine letzten Spiele und die Songs, auf denen du vorne liegst. Mit wem du gespielt hast, sehen sie nicht. Du erlaubst das mit deinem Passkey und kannst es jederzeit wieder ausschalten; deine Spiele merkt sich Buzzr weiter."

/**
 * Remember.wording holds this when consent came by passkey; byPasskey compares against it exactly.
 */
const val RANKS_BY_PASSKEY = "passkey"

/**
 * Consent text for ranks; it states the 90-day pause before deletion.
 */
const val RANKS_SENTENCE =
    "Buzzr merkt sich, wie deine Spiele ausgehen (Datum, Platz, Punkte und die Songs, die du erkannt hast), und zeigt deine Zeiten mit deinem Namen und deinem Tessera-Profilbild in der Bestenliste, auch Spielern anderer Runden. Du erlaubst das mit deinem Passkey. " +
    "Ausschalten pausiert nur: Nach 90 Tagen Pause wird gelöscht, schaltest du vorher wieder ein, ist alles wieder da. Sofort löschen kannst du jederzeit in den Einstellungen."

const val SCOPE_PROFILE = "buzzr.profile"
const val SCOPE_GAMES = "buzzr.games"
const val SCOPE_FORGET = "buzzr.forget"
