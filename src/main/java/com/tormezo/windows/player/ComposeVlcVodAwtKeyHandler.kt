/*
 * Turns one AWT key event into player actions: Escape goes to handleEscKey, Space toggles play and
 * pause, and Left and Right seek ten seconds back or forward. Every action works on the shared
 * Compose states. Each seek writes currentTimeMs before telling VLC and then reports the new
 * position to the progress handler. Other keys are ignored, and errors inside each action are
 * swallowed by runCatching.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import java.awt.AWTEvent
import java.awt.event.KeyEvent

fun composeVlcVodAwtKeyHandler(
    event: AWTEvent,
    comp: EmbeddedMediaPlayerComponent,
    progressHandler: VlcPlayerProgressHandler?,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onBackToDetails: () -> Unit,
    lastEscHandledTime: MutableState<Long>,
    isSubtitleMenuOpen: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    currentResumeState: State<ResumeState?>,
    playerComponent: EmbeddedMediaPlayerComponent?,
    currentTimeMs: MutableState<Long>,
    resumeController: MutableState<VodResumeController?>,
    totalDurationMs: MutableState<Long>
) {
    // The cast is unchecked, so any event that is not a KeyEvent throws ClassCastException; only
    // key events may be passed in.
    val keyEvent = event as KeyEvent
    when (keyEvent.keyCode) {
        KeyEvent.VK_ESCAPE -> {
            handleEscKey(
                isFullscreen = isFullscreen,
                onToggleFullscreen = onToggleFullscreen,
                onBackToDetails = onBackToDetails,
                lastEscHandledTime = lastEscHandledTime,
                isSubtitleMenuOpen = isSubtitleMenuOpen
            )
        }
        KeyEvent.VK_SPACE -> {
            runCatching {
                val mp = comp.mediaPlayer()
                // The toggle follows the cached isPlaying flag, not VLC's own status. Only the
                // pause branch calls safeOnPause with the shared states.
                if (isPlaying.value) {
                    mp.controls().pause()
                    isPlaying.value = false
                    safeOnPause(progressHandler, currentResumeState, playerComponent, currentTimeMs, resumeController, totalDurationMs)
                } else {
                    mp.controls().play()
                    isPlaying.value = true
                }
            }
        }
        KeyEvent.VK_LEFT -> {
            runCatching {
                // Clamped at zero: from 4000 ms, going back gives 0, not -6000. A seek to 0 is not
                // saved, because onSeekFinished ignores positions at or below zero.
                val newTime = (currentTimeMs.value - 10_000L).coerceAtLeast(0L)
                currentTimeMs.value = newTime
                comp.mediaPlayer().controls().setTime(newTime)
                progressHandler?.onSeekFinished(newTime, totalDurationMs.value)
            }
        }
        KeyEvent.VK_RIGHT -> {
            runCatching {
                // With an unknown total duration, seeking forward is not capped
                val targetMax = if (totalDurationMs.value > 0) totalDurationMs.value else (currentTimeMs.value + 10_000L)
                // At 95000 ms of a 100000 ms video, the target is capped at 100000. With a
                // duration of 0, it becomes 105000.
                val newTime = (currentTimeMs.value + 10_000L).coerceAtMost(targetMax)
                currentTimeMs.value = newTime
                comp.mediaPlayer().controls().setTime(newTime)
                progressHandler?.onSeekFinished(newTime, totalDurationMs.value)
            }
        }
    }
}
