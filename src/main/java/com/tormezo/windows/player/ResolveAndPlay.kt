package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Resolves a URL for the current format and plays it. A blank URL, a start the player rejects or
 * any thrown error leads to the TS fallback once, then to the error state.
 */
suspend fun resolveAndPlay(
    mediaPlayer: EmbeddedMediaPlayer,
    onResolvePlaybackUrl: suspend (streamId: String, currentFormat: String) -> String?,
    streamId: String,
    activeFormatExtension: MutableState<String>,
    hasAttemptedTsFallback: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // Stops current playback before resolving, so the old stream stops even if resolution
        // fails.
        if (mediaPlayer.status().isPlaying()) mediaPlayer.controls().stop()
        val url = onResolvePlaybackUrl(streamId, activeFormatExtension.value)
        if (url.isNullOrBlank()) {
            // No usable URL: fall back to TS once, otherwise report the error
            withContext(Dispatchers.Main) {
                tsFallbackOrStreamUnavailable(hasAttemptedTsFallback, activeFormatExtension, isLoading, errorMessage)
            }
        } else {
            // Null clears any forced aspect ratio before the new media starts.
            mediaPlayer.video().setAspectRatio(null)
            check(mediaPlayer.media().play(url))
        }
    } catch (_: Throwable) {
        // State is updated on Main. Errors from resolving or playing, and a rejected start, land here.
        withContext(Dispatchers.Main) {
            tsFallbackOrPlayerStartFailure(hasAttemptedTsFallback, activeFormatExtension, isLoading, errorMessage)
        }
    }
}
