package at.tessera.buzzr

/**
 * syncMusic itself, as a callback.
 */
internal fun GameViewModel.syncMusicCallback(): () -> Unit = this::syncMusic
