/*
 * Stores each deck's clips in private shared preferences as one comma-joined string keyed by deck
 * name, and splits that string back on load.
 */
package at.tessera.buzzr

import android.app.Application
import android.content.Context
import at.tessera.buzzr.host.DeckMemory

// Saved clips are plain strings per deck, comma-joined.
class SharedPrefsDeckMemory(application: Application) : DeckMemory {
    private val prefs = application.getSharedPreferences("buzzr-decks", Context.MODE_PRIVATE)

    /**
     * A deck never saved loads as an empty list, because empty pieces are filtered out.
     */
    override fun load(deck: String): List<String> =
        (prefs.getString(deck, null) ?: "").split(',').filter { it.isNotEmpty() }

    override fun save(deck: String, clips: List<String>) {
        prefs.edit().putString(deck, clips.joinToString(",")).apply()
    }
}
