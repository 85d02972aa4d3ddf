/*
 * Turns vlcj media-player events into Compose state for one stream: playing clears loading and
 * errors, a full buffer clears loading, and an error either starts a single m3u8-to-ts retry or
 * records a connection failure. Each handler posts its update through the given scope and drops it
 * when the stream id differs from the bound id.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Both ids are fixed at construction, so a listener built with differing ids ignores every event;
 * the state holders are shared with the caller.
 */
class VlcEventListener(
    private val coroutineScope: CoroutineScope,
    private val streamId: String,
    private val boundStreamId: String,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val isPlayingState: MutableState<Boolean>,
    private val hasAttemptedTsFallbackState: MutableState<Boolean>,
    private val activeFormatExtensionState: MutableState<String>
) : MediaPlayerEventAdapter() {

    override fun playing(mediaPlayer: MediaPlayer) {
        // State writes are posted to the main dispatcher rather than made on the callback thread.
        coroutineScope.launch(Dispatchers.Main) {
            if (streamId == boundStreamId) {
                isLoadingState.value = false
                errorMessageState.value = null
                isPlayingState.value = true
            }
        }
    }

    override fun error(mediaPlayer: MediaPlayer) {
        coroutineScope.launch(Dispatchers.Main) {
            val streamIdStale = streamId != boundStreamId
            if (!streamIdStale) {
                // Retry once with the "ts" format before reporting the failure
                if (!hasAttemptedTsFallbackState.value && activeFormatExtensionState.value == "m3u8") {
                    hasAttemptedTsFallbackState.value = true
                    activeFormatExtensionState.value = "ts"
                    // Loading goes back to true and the error clears, so the UI shows a pending
                    // retry instead of a failure.
                    isLoadingState.value = true
                    errorMessageState.value = null
                } else {
                    isLoadingState.value = false
                    errorMessageState.value = "Não foi possível conectar ao fluxo de vídeo do canal."
                    isPlayingState.value = false
                }
            }
        }
    }

    override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
        // Only a cache value of 100 or more ends loading; a partial value such as 42.5f is
        // ignored.
        if (newCache >= 100.0f) {
            coroutineScope.launch(Dispatchers.Main) {
                if (streamId == boundStreamId) {
                    isLoadingState.value = false
                }
            }
        }
    }
}
