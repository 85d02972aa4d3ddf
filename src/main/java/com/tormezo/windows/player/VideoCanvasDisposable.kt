/*
 * Detaches the mouse adapter from the video canvas and removes a global AWT listener when the
 * effect is disposed.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

import java.awt.Component
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseAdapter

class VideoCanvasDisposable(
    private val videoCanvas: Component,
    private val mouseAdapter: MouseAdapter,
    private val awtEventListener: AWTEventListener
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            videoCanvas.removeMouseMotionListener(mouseAdapter)
            videoCanvas.removeMouseListener(mouseAdapter)
        }
        // This is a separate runCatching, so a failure on the canvas still lets the toolkit
        // listener be removed.
        runCatching {
            Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener)
        }
    }
}
