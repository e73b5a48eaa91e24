package at.tessera.buzzr.music

/**
 * Wie viel von einem Thema offen ist.
 */
sealed interface Cut {
    /**
     * These three carry no data, so every use refers to the same single instance.
     */
    data object All : Cut
    data object Half : Cut
    data object Third : Cut

    /** Für die Charts: die ersten [places] Plätze. */
    data class Top(val places: Int) : Cut
}
