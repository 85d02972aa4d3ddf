/*
 * Turns a playback failure for the current session and movie into UI state: loading stops, a
 * Portuguese error message appears and playing is cleared.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.VodMovie

internal suspend fun onVodPlaybackError(
    activeSession: PlaybackSessionIdentity,
    boundSession: PlaybackSessionIdentity,
    movie: VodMovie,
    targetStreamId: String,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    isPlayingState: MutableState<Boolean>
) {
    // Events from an older session or another stream are ignored, so they cannot overwrite newer
    // state.
    if (activeSession != boundSession || movie.streamId != targetStreamId) return

    isLoadingState.value = false
    errorMessageState.value = "Não foi possível reproduzir o vídeo do filme."
    isPlayingState.value = false
}
