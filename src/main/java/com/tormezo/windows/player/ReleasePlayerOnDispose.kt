/*
 * Compose effect cleanup that stops a playing embedded vlcj player, then releases its component; a
 * null component means nothing happens.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal class ReleasePlayerOnDispose(
    private val playerComponent: EmbeddedMediaPlayerComponent?
) : DisposableEffectResult {
    override fun dispose() {
        playerComponent?.let { comp ->
            try {
                val mp = comp.mediaPlayer()
                if (mp.status().isPlaying()) mp.controls().stop()
                comp.release()
            } catch (_: Throwable) {
            }
        }
    }
}
