package at.tessera.sdk.login

/** A prepared delegation: the [sentence] the holder approves, its [ticket] and the passkey options. */
public class TesseraConsent(
    public val sentence: String,
    public val ticket: String,
    public val publicKey: String,
)
