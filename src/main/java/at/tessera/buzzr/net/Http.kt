package at.tessera.buzzr.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * GETs [url] on Dispatchers.IO and returns the body as text; a non-2xx
 * response becomes an IOException naming the status and host.
 */
object Http {

    /**
     * The connection is created outside the try, so a malformed URL throws before there is
     * anything to disconnect.
     */
    suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request, so non-2xx statuses are rejected before
            // inputStream is opened.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("HTTP $code for ${URL(url).host}")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // This runs on success and when the status check throws.
            connection.disconnect()
        }
    }

}
