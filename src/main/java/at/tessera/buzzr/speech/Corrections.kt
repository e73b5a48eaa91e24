package at.tessera.buzzr.speech

import at.tessera.buzzr.game.Challenge
import at.tessera.buzzr.room.Wav
import org.json.JSONObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * The case file. Every buzz becomes a case directory: the recording itself, the transcript, and the
 * verdict that was given. Cases wait on the device until they are uploaded.
 */
class Corrections(private val dir: File) {

    /**
     * @param samples the answer audio as produced by [AnswerRecorder.record]; empty when nobody
     *   spoke — the verdict is kept even without sound.
     * @return the case directory.
     */
    fun keep(song: Challenge.Song, heard: Heard?, samples: FloatArray?, recognised: Boolean, at: Instant = Instant.now()): File {
        val stamp = NAME.format(at)
        // Without a track id, the title hash is used, turned unsigned so the name has no minus
        // sign; the same title gives the same id.
        val id = song.trackId ?: song.title.hashCode().toUInt()
        var case = File(dir, "$stamp-$id")
        var serial = 1
        // Buzzes with the same second and id get "~2", "~3"; the base before '~' is reused, so
        // suffixes never stack.
        while (case.exists()) case = File(dir, "${case.name.substringBefore('~')}~${++serial}")
        case.mkdirs()

        // An empty or null answer writes no answer.wav; the upload then carries "sound": null.
        val wav = samples?.takeIf { it.isNotEmpty() }?.let { Wav.encode(it, Whisper.SAMPLE_RATE) }
        if (wav != null) File(case, SOUND).writeBytes(wav)

        val record = JSONObject()
            .put("song", JSONObject()
                .put("source", "deezer")
                .put("id", song.trackId?.toString() ?: JSONObject.NULL)
                .put("title", song.title)
                .put("artist", song.artist)
                .put("film", song.film ?: JSONObject.NULL)
                .put("theme", song.theme ?: JSONObject.NULL))
            .put("heard", heard?.transcript ?: JSONObject.NULL)
            // The local parse result, kept so the verdict can be read alongside the transcript.
            .put("titleHeard", heard?.title ?: JSONObject.NULL)
            .put("artistHeard", heard?.artist ?: JSONObject.NULL)
            .put("filmHeard", heard?.film ?: JSONObject.NULL)
            .put("recognised", recognised)
            .put("at", at.toString())
        File(case, CASE).writeText(record.toString(2))
        return case
    }

    /**
     * Cases waiting for upload, oldest first. Cases older than [KEEP_DAYS] or without a readable
     * timestamp are deleted.
     */
    fun waiting(now: Instant = Instant.now()): List<File> {
        // Only directories holding a case.json count. Names start with the UTC stamp, so name
        // order is time order to the second.
        val cases = dir.listFiles { file -> File(file, CASE).isFile }?.sortedBy { it.name } ?: emptyList()
        val (stale, live) = cases.partition { case ->
            val age = runCatching { Instant.parse(JSONObject(File(case, CASE).readText()).getString("at")) }.getOrNull()
            // An unreadable case.json or a missing or bad "at" counts as stale. toDays() rounds
            // down, so a case 29 days 23 h old stays.
            age == null || Duration.between(age, now).toDays() >= KEEP_DAYS
        }
        stale.forEach { it.deleteRecursively() }
        return live
    }

    /** The bundle for one request: the case record with the sound inlined as base64. */
    fun upload(case: File): String {
        val record = JSONObject(File(case, CASE).readText())
        val wav = File(case, SOUND).takeIf { it.isFile }?.readBytes()
        return record.put("sound", wav?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL).toString()
    }

    /** Acknowledged by the backend — the file may go. */
    fun taken(case: File) {
        case.deleteRecursively()
    }

    companion object {
        /**
         * UTC keeps name order chronological whatever the device's time zone.
         */
        private val NAME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
        const val SOUND = "answer.wav"
        const val CASE = "case.json"
        const val KEEP_DAYS = 30L
    }
}
