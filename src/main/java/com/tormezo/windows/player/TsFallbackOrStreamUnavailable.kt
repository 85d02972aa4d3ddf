/*
 * Gives an m3u8 stream one retry as ts; otherwise it stops loading and sets a fixed stream-failure
 * message.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState

internal suspend fun tsFallbackOrStreamUnavailable(
    hasAttemptedTsFallbackState: MutableState<Boolean>,
    activeFormatExtensionState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>
) {
    // Once the flag is true, every later call reaches the else branch, even while m3u8 is still
    // active.
    if (!hasAttemptedTsFallbackState.value && activeFormatExtensionState.value == "m3u8") {
        hasAttemptedTsFallbackState.value = true
        activeFormatExtensionState.value = "ts"
    } else {
        isLoadingState.value = false
        errorMessageState.value = "URL de streaming indisponível ou credenciais da lista inválidas."
    }
}
