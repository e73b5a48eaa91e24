package at.tessera.buzzr.buzzer

import java.util.UUID

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Das Protokoll, wie es der Buzzer spricht.
 *
 * Im Kopplungsmodus tragen die Herstellerdaten seiner Werbepakete `62 7A 01` ("bz" und das
 * Kopplungs-Bit), siehe [isPairing]. Befehle baut [play], [stop] und [identify];
 * Tastendrücke liest [parseEvent].
 *
 * **Beschreibung v1** (JSON auf [INFO]; eine höhere Versionsnummer wird mit der Bitte
 * abgelehnt, die App zu aktualisieren):
 *
 * ```
 * {"v":1,"name":"buzzer-1","fw":"0.2.0","leds":12,
 *  "buttons":[{"id":0,"name":"Buzz","kinds":["down","up"]}],
 *  "programs":[{"id":1,"name":"Farbe folgt Team","role":"idle"},
 *              {"id":2,"name":"Countdown","role":"countdown"}]}
 * ```
 *
 * Taste 0 ist der Buzz und muss vorhanden sein; Tasten-Ids gehen von 0 bis 255,
 * Programm-Ids von 1 bis 255.
 */
object BuzzerProtocol {

    // v1 ----------------------------------------------------------------------

    const val COMPANY_ID = 0xFFFF

    /** Die Protokollversion, die diese App spricht. */
    const val VERSION = 1

    /**
     * Opcodes are the first byte of every command; play appends the program id as a second byte.
     */
    const val OP_PLAY: Byte = 1
    const val OP_STOP: Byte = 2
    const val OP_IDENTIFY: Byte = 3

    private val MAGIC = byteArrayOf(0x62, 0x7A) // bz
    /**
     * Bit 0 of the third manufacturer-data byte; isPairing ignores the other bits of that byte.
     */
    private const val FLAG_PAIRING: Int = 1 shl 0

    val SERVICE: UUID = UUID.fromString("4d790001-ba4a-4fec-b03a-793ae4b396b9")
    val INFO: UUID = UUID.fromString("4d790002-ba4a-4fec-b03a-793ae4b396b9")
    val EVENT: UUID = UUID.fromString("4d790003-ba4a-4fec-b03a-793ae4b396b9")
    val COMMAND: UUID = UUID.fromString("4d790004-ba4a-4fec-b03a-793ae4b396b9")
    /**
     * The standard Bluetooth descriptor that switches notifications of a characteristic on.
     */
    val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // ---- Werbepakete ---------------------------------------------------------

    /** Ob die Herstellerdaten einer Werbung den Kopplungsmodus melden. */
    fun isPairing(manufacturerData: ByteArray?): Boolean =
        manufacturerData != null && manufacturerData.size >= 3 &&
            manufacturerData[0] == MAGIC[0] && manufacturerData[1] == MAGIC[1] &&
            manufacturerData[2].toInt() and FLAG_PAIRING != 0

    // ---- Taste und Beschreibung ----------------------------------------------

    /** Ein Ereignis des Buzzers: Taste, Art des Drucks und laufende Nummer. */
    data class Event(val button: Int, val kind: PressKind?, val seq: Int)

    /** Was der Buzzer in seiner Beschreibung über sich angibt. */
    data class Info(
        val version: Int,
        val name: String,
        val firmware: String,
        val buttons: List<Button>,
        /** Anzahl der LEDs, nie negativ. */
        val leds: Int,
        /** Die LED-Programme des Buzzers; die Id ist die, die [play] schickt. */
        val programs: List<Program>,
    ) {
        /** Das erste Programm für diese Rolle, oder `null`, wenn es keines gibt. */
        fun programFor(role: LedRole): Program? = programs.firstOrNull { it.role == role }
    }

    /** Eine Taste des Buzzers. Id 0 ist der Buzz. */
    data class Button(val id: Int, val name: String, val kinds: List<String>)

    /**
     * Ein LED-Programm des Buzzers; ein unbekannter Rollenname wird `null`.
     */
    data class Program(val id: Int, val name: String, val role: LedRole?)

    /** Ergebnis des Lesens: [Ok] mit dem Wert oder [Refused] mit einer Begründung. */
    sealed interface Parsed<out T> {
        data class Ok<T>(val value: T) : Parsed<T>

        /** [reason] ist ein deutscher Text. */
        data class Refused(val reason: String) : Parsed<Nothing>
    }

    // v1 ----------------------------------------------------------------------

    /** Liest die Beschreibung; lehnt fremde Versionen und Buzzer ohne Taste 0 ab. */
    fun parseInfo(bytes: ByteArray): Parsed<Info> {
        // Malformed UTF-8 does not throw here; it turns into replacement characters and only then
        // fails as JSON, if at all.
        val o = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: JSONException) {
            return Parsed.Refused("Die Beschreibung des Buzzers ist kein JSON.")
        }
        // A missing or non-numeric "v" reads as -1 and is refused as naming no version.
        val version = o.optInt("v", -1)
        if (version < 1) return Parsed.Refused("Der Buzzer nennt keine Protokollversion.")
        if (version > VERSION) return Parsed.Refused(
            "Der Buzzer spricht Protokoll $version, diese App erst $VERSION. Bitte die App aktualisieren."
        )
        // Buttons without an id in 0..255 are dropped silently instead of refusing the whole
        // description; duplicate ids are kept.
        val buttons = o.objects("buttons").mapNotNull { b ->
            val id = b.optInt("id", -1).takeIf { it in 0..255 } ?: return@mapNotNull null
            Button(id, b.optString("name", "Taste $id"), b.strings("kinds"))
        }
        // Wer keine Taste 0 hat, hat keinen Buzz — er kann uns nicht bedienen.
        if (buttons.none { it.id == 0 }) return Parsed.Refused("Der Buzzer hat keine Haupttaste (Taste 0).")

        // Ids stop at 255 because play sends the id as a single byte; 0 is never accepted as a
        // program id.
        val programs = o.objects("programs").mapNotNull { p ->
            val id = p.optInt("id", -1).takeIf { it in 1..255 } ?: return@mapNotNull null
            Program(id, p.optString("name", "Programm $id"), LedRole.of(p.optString("role", "")))
        }

        // A negative LED count is clamped to 0, which keeps leds non-negative.
        return Parsed.Ok(Info(
            version = version,
            name = o.optString("name", "Buzzer"),
            firmware = o.optString("fw", ""),
            buttons = buttons,
            leds = o.optInt("leds", 0).coerceAtLeast(0),
            programs = programs,
        ))
    }

    /** 3 Bytes: Taste, Art, laufende Nummer; jede andere Länge ergibt `null`. */
    fun parseEvent(bytes: ByteArray): Event? {
        if (bytes.size != 3) return null
        // Masking with 0xFF reads each byte unsigned, so 0xFF gives 255, not -1; seq always stays
        // in 0..255.
        return Event(bytes[0].toInt() and 0xFF, PressKind.of(bytes[1].toInt() and 0xFF), bytes[2].toInt() and 0xFF)
    }

    /**
     * Only the low 8 bits of program are sent: 257 would go out as 1.
     */
    fun play(program: Int): ByteArray = byteArrayOf(OP_PLAY, program.toByte())
    fun stop(): ByteArray = byteArrayOf(OP_STOP)
    fun identify(): ByteArray = byteArrayOf(OP_IDENTIFY)

    private fun JSONObject.objects(key: String): List<JSONObject> {
        val a = optJSONArray(key) ?: return emptyList()
        // Entries that are not JSON objects are skipped, so the list may be shorter than the
        // array.
        return buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it) } }
    }

    private fun JSONObject.strings(key: String): List<String> {
        val a = optJSONArray(key) ?: return emptyList()
        // Empty strings are left out, including those optString returns for absent entries.
        return buildList { for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) } }
    }
}
