/*
 * Clears loading and shows a fixed Portuguese message saying the VOD player failed to start.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState

fun showPlayerStartFailure(isLoadingState: MutableState<Boolean>, errorMessageState: MutableState<String?>) {
    isLoadingState.value = false
    errorMessageState.value = "Falha ao iniciar o reprodutor VOD de vídeo."
}
