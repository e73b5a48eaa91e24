package at.tessera.buzzr.net

import java.util.Properties

/** The addresses of the app's servers, from the setting `/servers.properties`. */
object Servers {
    private val setting = Properties().apply {
        Servers::class.java.getResourceAsStream("/servers.properties")!!.use { load(it) }
    }

    /** The sign-in service: its issuer and its PDS. */
    val tessera: String = setting.getProperty("tessera")

    /** The game's room server. */
    val rooms: String = setting.getProperty("rooms")

    /** The music API. */
    val music: String = setting.getProperty("music")
}
