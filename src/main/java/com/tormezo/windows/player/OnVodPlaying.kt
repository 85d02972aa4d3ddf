/*
 * Reacts to playback starting for the current session and movie by clearing loading and error
 * state and marking the movie as playing. It then drives the optional resume controller: a pending
 * seek to a positive position is requested, and a three-second watchdog falls back if the seek is
 * still pending. Finally it reapplies the mute setting at full volume and publishes the subtitle
 * tracks and the selected track.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.VodMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.TrackDescription
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

internal suspend fun onVodPlaying(
    activeSession: PlaybackSessionIdentity,
    boundSession: PlaybackSessionIdentity,
    movie: VodMovie,
    targetStreamId: String,
    comp: EmbeddedMediaPlayerComponent,
    coroutineScope: CoroutineScope,
    mediaPlayer: MediaPlayer?,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    isPlayingState: MutableState<Boolean>,
    resumeControllerState: MutableState<VodResumeController?>,
    resumeStateState: MutableState<ResumeState?>,
    isMutedState: MutableState<Boolean>,
    subtitleTracksState: MutableState<List<TrackDescription>>,
    selectedSubtitleTrackIdState: MutableState<Int>
) {
    // Session guard
    if (activeSession != boundSession || movie.streamId != targetStreamId) return

    isLoadingState.value = false
    errorMessageState.value = null
    isPlayingState.value = true

    val ctrl = resumeControllerState.value
    if (ctrl != null) {
        // onPlaying runs before resumeState is read, so the published state reflects this start.
        ctrl.onPlaying()
        resumeStateState.value = ctrl.resumeState
        val targetPos = ctrl.resumePositionMs

        // A zero or negative target skips seeking.
        if (ctrl.resumeState == ResumeState.PENDING_SEEK && targetPos > 0) {
            try {
                comp.mediaPlayer().controls().setTime(targetPos)
                println("[TormeZo VodPlayer] Requested async resume seek to target=$targetPos ms")

                // Fall back if the seek has not been confirmed after 3 seconds
                coroutineScope.launch {
                    delay(3000)
                    // Reads the controller again, since it may have been replaced, or its state
                    // may have left PENDING_SEEK during the delay.
                    val currentCtrl = resumeControllerState.value
                    if (currentCtrl != null && currentCtrl.resumeState == ResumeState.PENDING_SEEK) {
                        currentCtrl.onTimeoutFallback()
                        resumeStateState.value = currentCtrl.resumeState
                        println("[TormeZo VodPlayer] Resume seek timeout/fallback triggered. Checkpoint protected.")
                    }
                }
            } catch (e: Throwable) {
                println("[TormeZo VodPlayer] Failed to apply resume seek: ${e.message}")
                // If the seek request throws, the fallback is applied at once instead of waiting
                // for the watchdog.
                ctrl.onTimeoutFallback()
                resumeStateState.value = ctrl.resumeState
            }
        }
    }

    // Audio and subtitle failures are swallowed so the playing state already set is kept.
    try {
        comp.mediaPlayer().audio().setMute(isMutedState.value)
        comp.mediaPlayer().audio().setVolume(100)
    } catch (e: Throwable) { }

    try {
        val tracks = mediaPlayer?.subpictures()?.trackDescriptions() ?: emptyList()
        subtitleTracksState.value = tracks
        // -1 is stored when no player is given or it reports no track.
        selectedSubtitleTrackIdState.value = mediaPlayer?.subpictures()?.track() ?: -1
    } catch (e: Throwable) { }
}
