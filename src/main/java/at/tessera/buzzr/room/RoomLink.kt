package at.tessera.buzzr.room

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder

import at.tessera.buzzr.net.Servers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Code und Host-Token eines Raums.
 */
data class RoomLink(val code: String, val token: String) {
    val joinUrl: String get() = "$ORIGIN/r/$code"

    companion object {
        /**
         * Eröffnet einen Raum auf dem Server; mit [idToken] wird als Bearer-Token angemeldet.
         */
        suspend fun openFor(idToken: String?): HostSeat = post(idToken)

        /** Eröffnet einen Raum ohne Anmeldung. */
        suspend fun open(): RoomLink = post(null).room

        private suspend fun post(idToken: String?): HostSeat = withContext(Dispatchers.IO) {
            val connection = URL("$ORIGIN/api/rooms/for-app").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                // With redirects off, a 3xx reply reaches the else branch as "HTTP 3xx".
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                val status = connection.responseCode
                when (status) {
                    // Both 401 and 503 are reported as a rejected login.
                    401, 503 -> throw IOException("Die Anmeldung wurde nicht angenommen.")
                    429 -> throw IOException("Gerade sind zu viele Räume offen. Später nochmal.")
                    201 -> {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        HostSeat.parse(body) ?: throw IOException("Unlesbarer Raum")
                    }
                    else -> throw IOException("HTTP $status")
                }
            } finally {
                // Runs on success and on every thrown IOException.
                connection.disconnect()
            }
        }

        /** Prüft Code und Token; bei ungültigen Werten null. */
        fun of(code: String, token: String): RoomLink? =
            code.uppercase().takeIf(CODE::matches)
                ?.let { c -> token.takeIf(TOKEN::matches)?.let { RoomLink(c, it) } }

        /**
         * Nimmt nur `buzzr://room?code=..&token=..&origin=<ORIGIN>`.
         * Ein fremdes Schema oder ein anderer Ursprung ergibt null.
         */
        fun parse(link: String): RoomLink? {
            val uri = runCatching { URI(link) }.getOrNull() ?: return null
            if (uri.scheme != "buzzr" || uri.host != "room") return null
            // A pair whose '=' is missing (index -1) or first (index 0) is dropped. Only values
            // are URL-decoded, and for a repeated key toMap keeps the last one.
            val query = uri.rawQuery?.split("&")?.mapNotNull { pair ->
                val i = pair.indexOf('=')
                if (i < 1) null else pair.substring(0, i) to
                    URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            }?.toMap() ?: return null
            // Uppercasing first lets "ab3xyz" pass as "AB3XYZ".
            val code = query["code"]?.uppercase() ?: return null
            val token = query["token"] ?: return null
            if (query["origin"] != ORIGIN || !CODE.matches(code) || !TOKEN.matches(token)) return null
            return RoomLink(code, token)
        }

        /**
         * Six characters from 2–9 and A–Z without I, L and O.
         */
        private val CODE = Regex("[2-9A-HJKMNP-Z]{6}")
        /**
         * Between 20 and 128 characters of letters, digits, '_' and '-'.
         */
        private val TOKEN = Regex("[A-Za-z0-9_-]{20,128}")
        /** The room server, from the setting [Servers.rooms]. */
        val ORIGIN: String = Servers.rooms
        val OPEN_URL = "$ORIGIN/app"
    }
}
