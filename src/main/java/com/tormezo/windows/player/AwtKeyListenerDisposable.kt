/*
 * Unregisters a global AWT event listener from the default toolkit when the Compose effect is
 * disposed, swallowing any exception.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Toolkit
import java.awt.event.AWTEventListener

class AwtKeyListenerDisposable(
    private val awtKeyListener: AWTEventListener
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            Toolkit.getDefaultToolkit().removeAWTEventListener(awtKeyListener)
        }
    }
}
