/*
 * Handles the end of movie playback for the current session by clearing the playing flag and
 * reporting completion to the progress handler.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.VodMovie

internal suspend fun onVodPlaybackFinished(
    activeSession: PlaybackSessionIdentity,
    boundSession: PlaybackSessionIdentity,
    movie: VodMovie,
    targetStreamId: String,
    progressHandler: VlcPlayerProgressHandler,
    isPlayingState: MutableState<Boolean>,
    totalDurationMsState: MutableState<Long>
) {
    if (activeSession != boundSession || movie.streamId != targetStreamId) return

    isPlayingState.value = false
    // Passes the stored total duration instead of asking the player for it.
    progressHandler.onMediaFinished(totalDurationMsState.value)
}
