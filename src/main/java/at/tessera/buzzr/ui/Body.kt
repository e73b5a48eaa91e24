package at.tessera.buzzr.ui

import androidx.compose.ui.graphics.Path

/** The body geometry as paths. */
internal class Body {
    /**
     * All these paths share one coordinate space; uppercase commands use absolute points.
     */
    val collar = path("M112 300 L84 366 L200 338 L316 366 L288 300 Q200 348 112 300Z")
    val scarf = path("M150 322 L200 372 L250 322 Q200 344 150 322Z")

    val leftHorn = path("M120 112 L78 36 L112 62 L104 18 L156 92Z")
    val rightHorn = path("M284 104 L336 52 L300 66 L322 30 L252 84Z")
    val knob = path("M176 62 Q200 22 224 62Z")

    /**
     * Lowercase commands are relative, so moving the M point moves the whole brow.
     */
    val brow = path("M228 164 q20 -14 42 -4")

    /** Brows while thinking. */
    val thinkBrows = listOf(
        path("M134 168 l40 6"),
        path("M226 160 q22 -16 44 -6"),
    )

    /** A question mark, drawn around the origin. */
    val question = path("M-14 -14 q0 -18 16 -18 q16 0 16 16 q0 12 -14 18 v10")
}
