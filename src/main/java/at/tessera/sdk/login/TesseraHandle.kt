package at.tessera.sdk.login

/** Whether a handle can be had. */
public enum class TesseraHandle { AVAILABLE, TAKEN, RESERVED, INVALID }
