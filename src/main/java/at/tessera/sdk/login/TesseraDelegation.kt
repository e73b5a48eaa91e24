package at.tessera.sdk.login

/** A delegation that took effect: granted to [agent], or revoked. */
public class TesseraDelegation(
    public val agent: String,
    public val granted: Boolean,
    public val validUntil: String?,
)
