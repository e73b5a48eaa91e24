package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Path

/** A path to draw and whether it is filled. */
class Drawn(val path: Path, val filled: Boolean)
