/*
 * Copies a newly reported media length into the shared duration state when the event still belongs
 * to the current playback.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.VodMovie

internal suspend fun onVodLengthChanged(
    activeSession: PlaybackSessionIdentity,
    boundSession: PlaybackSessionIdentity,
    movie: VodMovie,
    targetStreamId: String,
    newLength: Long,
    totalDurationMsState: MutableState<Long>
) {
    // Events from a replaced session or another movie are dropped.
    if (activeSession != boundSession || movie.streamId != targetStreamId) return

    totalDurationMsState.value = newLength
}
