/*
 * Requests one track while holding the shared gate; the finally block releases the gate even if
 * the request throws.
 */
package at.tessera.buzzr.music

import at.tessera.buzzr.net.Http

internal suspend fun trackFetch(id: Long): String {
    DeezerSource.gate.acquire()
    try { return Http.get("${DeezerSource.API}/track/$id") }
    finally { DeezerSource.gate.release() }
}
