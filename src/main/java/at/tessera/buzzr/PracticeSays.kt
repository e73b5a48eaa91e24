package at.tessera.buzzr

import at.tessera.buzzr.host.Practice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Says the practice line for each spot in turn. If the last spot is [Practice.Spot.END], waits
 * a moment and then until something is shown, and quits.
 */
private suspend fun GameViewModel.practiceSays(spots: List<Practice.Spot>) {
    for (spot in spots) sayInFront { buzzr.practice(spot.ordinal) }
    // An empty list throws here; the quit step runs only after an END spot.
    if (spots.last() != Practice.Spot.END) return

    delay(1_500)
    // Suspends until _shown emits true.
    _shown.first { it }
    quit()
}
