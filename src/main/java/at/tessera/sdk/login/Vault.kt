package at.tessera.sdk.login

import android.content.Context

/** The sign-in's device storage, kept across process death; putting null removes a key. */
internal class Vault(context: Context, name: String) {
    private val prefs = context.getSharedPreferences("tessera-$name", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
