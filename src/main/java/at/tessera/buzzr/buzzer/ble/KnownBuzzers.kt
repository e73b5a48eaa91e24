/*
 * Stores remembered buzzers as address-to-name strings in a private preferences file named
 * "buzzers", which put and remove change one address at a time.
 */
package at.tessera.buzzr.buzzer.ble

import android.content.Context
import android.content.SharedPreferences

/**
 * The remembered buzzers: address → name, kept in shared preferences.
 */
class KnownBuzzers(context: Context) {
    private val prefs = context.getSharedPreferences("buzzers", Context.MODE_PRIVATE)

    /**
     * Skips any entry whose value is not a String instead of failing the cast.
     */
    fun all(): Map<String, String> = prefs.all.mapNotNull { (address, value) ->
        (value as? String)?.let { address to it }
    }.toMap()

    fun put(address: String, name: String) {
        prefs.edit().putString(address, name).apply()
    }

    fun remove(address: String) {
        prefs.edit().remove(address).apply()
    }
}
