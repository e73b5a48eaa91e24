package at.tessera.buzzr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Reusable content of the "OK" text button in MainActivity.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Held once here, so every OK button shares this one lambda instance.
     */
    internal val `lambda$1083668478`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
