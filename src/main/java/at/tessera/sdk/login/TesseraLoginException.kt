package at.tessera.sdk.login

/** A sign-in or consent failure; [code] names its kind (state, denied, token, claims, passkey, network, …). */
public class TesseraLoginException(
    public val code: String,
    message: String,
) : Exception(message)
