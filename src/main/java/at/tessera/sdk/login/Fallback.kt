package at.tessera.sdk.login

/** The passkey path cannot sign in; [intent], if set, is the one the consumer's browser
 *  flow is opened with. */
public class Fallback(
    public val why: String,
    public val intent: TesseraIntent? = null,
) : Exception(why)
