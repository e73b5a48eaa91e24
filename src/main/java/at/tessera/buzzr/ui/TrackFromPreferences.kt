package at.tessera.buzzr.ui

import android.content.Context

import at.tessera.buzzr.room.ProfileSong

private fun Context.trackFromPreferences(trackId: Long): ProfileSong {
    // Reads the app-private "tracks2" preferences file on each call.
    val prefs = getSharedPreferences("tracks2", Context.MODE_PRIVATE)
    return prefs.trackOf(trackId)
}
