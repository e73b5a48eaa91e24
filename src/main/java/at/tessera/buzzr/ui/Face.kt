package at.tessera.buzzr.ui

/** The drawn eyes and mouth of a face. */
class Face(val eyes: List<Drawn>, val mouth: List<Drawn>)
