package at.tessera.sdk.login

/** A finished sign-in: the account, its checked id_token, and whether the account was just made. */
public data class TesseraSignIn(
    val account: TesseraAccount,
    val idToken: String,
    val isNew: Boolean = false,
)
