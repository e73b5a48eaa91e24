package at.tessera.sdk.login

/** The account behind a session. */
data class TesseraAccount(
    /** The account's subject. */
    val sub: String,
    /** Its handle. */
    val handle: String?,
    /** Its display name. */
    val name: String?,
    /** The picture URL. */
    val picture: String?,
)
