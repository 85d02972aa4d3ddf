/*
 * Clears loading and shows a fixed Portuguese error: movie URL unavailable or list credentials
 * invalid.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState

fun showUrlUnavailableError(isLoadingState: MutableState<Boolean>, errorMessageState: MutableState<String?>) {
    isLoadingState.value = false
    errorMessageState.value = "URL do filme indisponível ou credenciais da lista inválidas."
}
