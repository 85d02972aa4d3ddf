/*
 * Compose effect cleanup that unregisters one event listener from an embedded vlcj player when the
 * effect leaves composition.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult
import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

internal class RemoveEventListenerOnDispose(
    private val mediaPlayer: EmbeddedMediaPlayer,
    private val listener: MediaPlayerEventListener
) : DisposableEffectResult {
    override fun dispose() {
        // Any failure during removal is swallowed, so disposal does not throw.
        try {
            mediaPlayer.events().removeMediaPlayerEventListener(listener)
        } catch (_: Throwable) { /* ignore */
        }
    }
}
