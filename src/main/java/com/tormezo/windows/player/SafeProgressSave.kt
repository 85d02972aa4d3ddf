package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * The player's position (the last shown time when the player has none), or null when the resume
 * controller does not let it be saved, so an early position cannot overwrite stored progress.
 */
private fun authorizedSavePosition(
    currentResumeState: State<ResumeState?>,
    playerComponent: EmbeddedMediaPlayerComponent?,
    currentTimeMs: MutableState<Long>,
    resumeController: MutableState<VodResumeController?>
): Long? {
    val positionMs = playerComponent?.mediaPlayer()?.status()?.time()?.takeIf { it > 0L } ?: currentTimeMs.value
    if (resumeController.value?.isSaveAuthorized(positionMs) == true) return positionMs
    println("[TormeZo VodPlayer] Save skipped at $positionMs ms, resumeState=${currentResumeState.value}")
    return null
}

/**
 * Saves the position on pause; player errors are swallowed.
 */
internal fun safeOnPause(
    progressHandler: VlcPlayerProgressHandler?,
    currentResumeState: State<ResumeState?>,
    playerComponent: EmbeddedMediaPlayerComponent?,
    currentTimeMs: MutableState<Long>,
    resumeController: MutableState<VodResumeController?>,
    totalDurationMs: MutableState<Long>
) {
    runCatching {
        authorizedSavePosition(currentResumeState, playerComponent, currentTimeMs, resumeController)
            ?.let { progressHandler?.onPause(it, totalDurationMs.value) }
    }
}

/**
 * Final save when the player leaves; player errors are swallowed.
 */
internal fun safeOnPlayerExit(
    progressHandler: VlcPlayerProgressHandler?,
    currentResumeState: State<ResumeState?>,
    playerComponent: EmbeddedMediaPlayerComponent?,
    currentTimeMs: MutableState<Long>,
    resumeController: MutableState<VodResumeController?>,
    totalDurationMs: MutableState<Long>
) {
    runCatching {
        authorizedSavePosition(currentResumeState, playerComponent, currentTimeMs, resumeController)
            ?.let { progressHandler?.onPlayerExit(it, totalDurationMs.value) }
    }
}
