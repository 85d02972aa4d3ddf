/*
 * Starts a VOD movie in the embedded VLC player by stopping current playback, resolving a URL from
 * the movie's stream id and extension, applying the mute state at full volume, then playing.
 * Errors and an unusable URL are reported to the Compose state on the Main dispatcher.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import com.tormezo.windows.model.VodMovie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

internal suspend fun startVodPlayback(
    mediaPlayer: EmbeddedMediaPlayer,
    onResolvePlaybackUrl: suspend (String, String) -> String,
    movie: VodMovie,
    extension: String,
    isMuted: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        if (mediaPlayer.status().isPlaying) {
            mediaPlayer.controls().stop()
        }

        val url = onResolvePlaybackUrl(movie.streamId, extension)

        if (!url.isNullOrBlank()) {
            // Null resets the aspect ratio to the player's default.
            mediaPlayer.video().setAspectRatio(null)
            // Audio setup failures are swallowed so they never stop playback from starting.
            try {
                mediaPlayer.audio().setMute(isMuted.value)
                mediaPlayer.audio().setVolume(100)
            } catch (_: Throwable) {}
            check(mediaPlayer.media().play(url))
        } else {
            withContext(Dispatchers.Main) {
                showUrlUnavailableError(isLoading, errorMessage)
            }
        }
    } catch (throwable: Throwable) {
        // Errors from resolving or playing, and a start the player rejects, land here.
        withContext(Dispatchers.Main) {
            showPlayerStartFailure(isLoading, errorMessage)
        }
    }
}
