/*
 * Stops VLC if it is playing and then releases the player component when the effect is disposed. A
 * null component is skipped, and errors are swallowed.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult

import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

class PlayerReleaseDisposable(
    private val playerComponent: EmbeddedMediaPlayerComponent?
) : DisposableEffectResult {
    override fun dispose() {
        playerComponent?.let { comp ->
            runCatching {
                val mp = comp.mediaPlayer()
                if (mp.status().isPlaying()) {
                    mp.controls().stop()
                }
                comp.release()
            }
        }
    }
}
