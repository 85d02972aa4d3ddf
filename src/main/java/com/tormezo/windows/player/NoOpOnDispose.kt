/*
 * Compose effect cleanup that does nothing when the effect leaves composition.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpOnDispose : DisposableEffectResult {
    override fun dispose() { /* no-op */
    }
}
