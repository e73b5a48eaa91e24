package at.tessera.buzzr.ui

import android.content.Context
import android.content.SharedPreferences

import at.tessera.buzzr.room.ProfileSong

internal fun Context.trackFromPreferences(trackId: Long): ProfileSong {
    // Reads the app-private "tracks2" preferences file on each call.
    val prefs = getSharedPreferences("tracks2", Context.MODE_PRIVATE)
    return prefs.trackOf(trackId)
}

/** The song kept under its track id as title, artist and album id, tab-separated; what is not kept is null. */
private fun SharedPreferences.trackOf(trackId: Long): ProfileSong {
    val kept = getString(trackId.toString(), null)?.split('\t')
    return ProfileSong(trackId, kept?.getOrNull(0), kept?.getOrNull(1), kept?.getOrNull(2)?.toLongOrNull())
}
