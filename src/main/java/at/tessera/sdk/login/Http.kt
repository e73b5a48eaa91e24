/*
 * Sends one HTTP request and returns its status and body as an Answer, turning any I/O failure
 * into a TesseraLoginException with code "network". ask opens the connection, applies fixed
 * defaults and then the caller's prepare block, which may call post to send a body. Non-2xx
 * answers come back as ordinary Answers for the caller to judge.
 */
package at.tessera.sdk.login

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A bounded, status-aware transport: non-2xx answers are returned, not thrown. */
internal object Http {
    data class Answer(val status: Int, val body: String) {
        /**
         * Any status from 200 to 299 counts as ok; redirects and errors do not.
         */
        val ok: Boolean get() = status in 200..299
    }

    /** Open + read in one call. Anything beneath this is `network`; non-2xx is left for the caller. */
    fun ask(url: String, prepare: HttpURLConnection.() -> Unit = {}): Answer {
        val label = url.substringBefore('?').substringAfterLast('/')
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw TesseraLoginException("network", "$label unreachable")
        }
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // A 3xx answer is returned as an Answer rather than followed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("accept", "application/json")
            // prepare runs after the defaults, so it can override them or call post before the
            // response code is read.
            prepare.invoke(connection)
            val status = connection.responseCode
            // The body comes from errorStream for non-2xx answers; if that stream is null, the
            // body is empty.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }
                .orEmpty()
            Answer(status, text)
        } catch (e: IOException) {
            throw TesseraLoginException("network", "$label unreachable")
        } finally {
            // Runs on success and on every exception, including non-I/O ones thrown by prepare.
            connection.disconnect()
        }
    }

    /**
     * Must be called from ask's prepare block, because the body has to be written before
     * responseCode is read.
     */
    fun post(connection: HttpURLConnection, contentType: String, body: String) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("content-type", contentType)
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }

    private const val TIMEOUT_MS = 10_000
}
