/*
 * An IOException reporting that the room is no longer open.
 */
package at.tessera.buzzr.room

import java.io.IOException

class RoomGone : IOException("Der Raum ist nicht mehr offen.")
