/*
 * Disposal result with an empty dispose that releases nothing.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

class VideoCanvasNoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
