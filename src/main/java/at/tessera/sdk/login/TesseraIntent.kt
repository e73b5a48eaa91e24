package at.tessera.sdk.login

/** What a sign-in is for: an existing account, or a new one. */
public enum class TesseraIntent { START, CREATE }
