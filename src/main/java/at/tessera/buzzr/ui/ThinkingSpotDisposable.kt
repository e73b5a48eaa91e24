/*
 * Effect cleanup that sets the held spot to null on dispose, and does nothing if the spot itself
 * is null.
 */
package at.tessera.buzzr.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ThinkingSpotDisposable<T>(private val spot: MutableState<T?>?) : DisposableEffectResult {
    override fun dispose() {
        spot?.value = null
    }
}
