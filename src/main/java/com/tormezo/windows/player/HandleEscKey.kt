package com.tormezo.windows.player

import androidx.compose.runtime.MutableState

/**
 * Esc closes the subtitle menu first, then leaves fullscreen, then goes back to the details. A
 * held key repeats, so presses within 500 ms of the last handled one are ignored.
 */
internal fun handleEscKey(
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onBackToDetails: () -> Unit,
    lastEscHandledTime: MutableState<Long>,
    isSubtitleMenuOpen: MutableState<Boolean>
) {
    val now = System.currentTimeMillis()
    if (now - lastEscHandledTime.value < 500L) return
    lastEscHandledTime.value = now
    when {
        isSubtitleMenuOpen.value -> isSubtitleMenuOpen.value = false
        isFullscreen -> onToggleFullscreen()
        else -> onBackToDetails()
    }
}
