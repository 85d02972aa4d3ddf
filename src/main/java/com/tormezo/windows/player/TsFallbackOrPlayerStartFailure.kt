/*
 * Gives an m3u8 stream one retry as ts; otherwise it stops loading and sets a fixed player-start
 * error message.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState

internal suspend fun tsFallbackOrPlayerStartFailure(
    hasAttemptedTsFallbackState: MutableState<Boolean>,
    activeFormatExtensionState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>
) {
    // Any format other than m3u8, or a second call after the switch, falls through to the error
    // branch.
    if (!hasAttemptedTsFallbackState.value && activeFormatExtensionState.value == "m3u8") {
        hasAttemptedTsFallbackState.value = true
        activeFormatExtensionState.value = "ts"
    } else {
        isLoadingState.value = false
        errorMessageState.value = "Falha ao iniciar o reprodutor de vídeo."
    }
}
