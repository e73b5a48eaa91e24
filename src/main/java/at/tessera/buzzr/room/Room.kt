/*
 * Two byte caps: 131,072 for name clips, 1,048,576 for avatars.
 */
package at.tessera.buzzr.room

internal const val MAX_NAME_CLIP_BYTES = 128 * 1024

internal const val MAX_AVATAR_BYTES = 1024 * 1024
