/*
 * Disposal result whose dispose does nothing at all.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

class AwtKeyListenerNoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
