/*
 * Ends one VLC event subscription for a playback session when the Compose effect is disposed. It
 * first detaches the listener from the media player, swallowing any error. Then, only for a
 * session whose list and content ids are both non-blank, it hands the shared playback states to
 * safeOnPlayerExit.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.tormezo.windows.model.PlaybackSessionIdentity

import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class MediaPlayerEventDisposable(
    private val mediaPlayer: EmbeddedMediaPlayer,
    private val eventListener: MediaPlayerEventListener,
    private val boundSession: PlaybackSessionIdentity,
    private val progressHandler: VlcPlayerProgressHandler?,
    private val currentResumeState: State<ResumeState?>,
    private val playerComponent: EmbeddedMediaPlayerComponent?,
    private val currentTimeMs: MutableState<Long>,
    private val resumeController: MutableState<VodResumeController?>,
    private val totalDurationMs: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            mediaPlayer.events().removeMediaPlayerEventListener(eventListener)
        }
        // The check uses the bound session rather than the handler, so it still gates the call
        // when progressHandler is null. The listener is already removed in every case.
        if (boundSession.listId.isNotBlank() && boundSession.contentId.isNotBlank()) {
            safeOnPlayerExit(progressHandler, currentResumeState, playerComponent, currentTimeMs, resumeController, totalDurationMs)
        }
    }
}
