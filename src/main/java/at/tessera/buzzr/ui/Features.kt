package at.tessera.buzzr.ui

/** The eye and mouth parts of a face. */
internal class Features(val eyes: List<Part>, val mouth: List<Part>)
