package at.tessera.sdk.login

/** Who the app is to the issuer, where the redirect comes back, and the issuer's and PDS's addresses. */
public data class TesseraConfig(
    val clientId: String,
    val redirectUri: String,
    val issuer: String,
    val pds: String,
    val scope: String = "openid profile",
)
