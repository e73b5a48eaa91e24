package at.tessera.buzzr.music

/**
 * A plain enum of peak effect kinds, with NONE listed last.
 */
enum class OnPeak { STAR, EMBER, BOKEH, DOT, NOTE, NONE }
