package at.tessera.buzzr.room

/**
 * Byte limits: 128 * 1024 = 131072 here, 1048576 below.
 */
private const val MAX_NAME_CLIP_BYTES = 128 * 1024

private const val MAX_AVATAR_BYTES = 1024 * 1024
