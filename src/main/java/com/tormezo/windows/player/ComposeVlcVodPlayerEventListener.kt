/*
 * Bridges vlcj playback callbacks for one VOD movie into Compose state. Each override launches a
 * coroutine on Dispatchers.Main, so every state write happens on the main dispatcher. Playing,
 * length, finished and error events go to onVod* helpers, together with both session identities,
 * the movie and the target stream id. Time ticks are filtered here through the VodResumeController
 * held in resumeControllerState before they reach the progress handler. All paths share the
 * MutableState objects passed to the constructor.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.VodMovie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.TrackDescription
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * Forwards the events of a Compose-local VOD [EmbeddedMediaPlayerComponent]
 * to the main dispatcher, bound to the captured session identity.
 */
internal class ComposeVlcVodPlayerEventListener(
    private val coroutineScope: CoroutineScope,
    private val activeSession: PlaybackSessionIdentity,
    private val boundSession: PlaybackSessionIdentity,
    private val movie: VodMovie,
    private val targetStreamId: String,
    private val comp: EmbeddedMediaPlayerComponent,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val isPlayingState: MutableState<Boolean>,
    private val resumeControllerState: MutableState<VodResumeController?>,
    private val resumeStateState: MutableState<ResumeState?>,
    private val isMutedState: MutableState<Boolean>,
    private val subtitleTracksState: MutableState<List<TrackDescription>>,
    private val selectedSubtitleTrackIdState: MutableState<Int>,
    private val progressHandler: VlcPlayerProgressHandler,
    private val isUserSeekingState: MutableState<Boolean>,
    private val currentTimeMsState: MutableState<Long>,
    private val totalDurationMsState: MutableState<Long>
) : MediaPlayerEventAdapter() {
    /**
     * Passes the player and the scope to onVodPlaying, along with the loading, error, playing,
     * resume, mute and subtitle states; the time, duration and seeking states are not part of this
     * call.
     */
    override fun playing(mediaPlayer: MediaPlayer) {
        coroutineScope.launch(Dispatchers.Main) {
            onVodPlaying(
                activeSession, boundSession, movie, targetStreamId, comp, coroutineScope,
                mediaPlayer, isLoadingState, errorMessageState, isPlayingState,
                resumeControllerState, resumeStateState, isMutedState,
                subtitleTracksState, selectedSubtitleTrackIdState
            )
        }
    }

    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
        coroutineScope.launch(Dispatchers.Main) {
            // A tick is dropped when the captured identities differ, when the movie is not the
            // target stream, or while isUserSeekingState is true, so ticks cannot overwrite the
            // position during a seek.
            if (activeSession != boundSession || movie.streamId != targetStreamId || isUserSeekingState.value) {
                return@launch
            }
            val ctrl = resumeControllerState.value ?: return@launch
            // Until the controller reports that its progress load is complete, ticks leave every
            // state untouched, resumeState included.
            if (!ctrl.progressLoadCompleted) return@launch

            val authorized = ctrl.onTimeChanged(newTime)
            // resumeState is copied before the authorization check, so the controller's state
            // after this tick is published even when the tick is rejected.
            resumeStateState.value = ctrl.resumeState
            if (!authorized) return@launch // The resume controller has not authorized this time update yet.

            currentTimeMsState.value = newTime
            // Saving needs the controller's save authorization as well as the tick authorization above.
            if (ctrl.isSaveAuthorized(newTime)) {
                // Reports the duration and the playing flag as they stand in state at this tick.
                progressHandler.onTimeChanged(newTime, totalDurationMsState.value, isPlayingState.value, isUserSeekingState.value)
            }
        }
    }

    override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
        coroutineScope.launch(Dispatchers.Main) {
            onVodLengthChanged(activeSession, boundSession, movie, targetStreamId, newLength, totalDurationMsState)
        }
    }

    override fun finished(mediaPlayer: MediaPlayer) {
        coroutineScope.launch(Dispatchers.Main) {
            onVodPlaybackFinished(activeSession, boundSession, movie, targetStreamId, progressHandler, isPlayingState, totalDurationMsState)
        }
    }

    override fun error(mediaPlayer: MediaPlayer) {
        coroutineScope.launch(Dispatchers.Main) {
            onVodPlaybackError(activeSession, boundSession, movie, targetStreamId, isLoadingState, errorMessageState, isPlayingState)
        }
    }
}
