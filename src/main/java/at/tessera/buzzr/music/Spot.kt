package at.tessera.buzzr.music

/**
 * A place on the map: a genre, an era within it and a column. [from] lists
 * which flavours of that genre it carries.
 */
data class Spot(val genre: String, val era: Int, val column: Int, val from: List<String> = emptyList())
