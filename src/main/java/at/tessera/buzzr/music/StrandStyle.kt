package at.tessera.buzzr.music

/** How a strand is drawn. */
enum class StrandStyle { LINE, JAG, FAT, RIBBON, NEON, SMOKE, ECHO, ROPE }
