package at.tessera.buzzr.room

import java.io.IOException

/** Thrown when there is no own line to show for a member. */
class NotShown : IOException("not shown")
