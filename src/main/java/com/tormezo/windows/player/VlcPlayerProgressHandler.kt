package com.tormezo.windows.player

import com.tormezo.windows.model.PlaybackSessionIdentity

/**
 * Throttles the progress reports of VLC playback.
 * It saves at most once every 10 s, and saves at once on pause, seek, finish and player exit.
 */
class VlcPlayerProgressHandler(
    val session: PlaybackSessionIdentity,
    private val onSaveProgress: (PlaybackSessionIdentity, Long, Long, Boolean, Long) -> Unit,
    initialWallClockTimeMs: Long = System.currentTimeMillis()
) {
    /**
     * The throttle clock. Every save except exit resets it, so the next periodic save comes at
     * least 10 s later.
     */
    private var lastSavedWallClockTimeMs = initialWallClockTimeMs
    /**
     * The last timestamp handed to onSaveProgress, which keeps emitted timestamps strictly
     * increasing.
     */
    private var lastSavedTimestamp = initialWallClockTimeMs
    /**
     * Once set by finish or exit, later finish and exit calls are ignored. Pause, seek and
     * periodic saves still run.
     */
    private var hasExited = false

    /**
     * Called when VLC's playback time changes.
     *
     * @param newTimeMs  current media time (ms)
     * @param durationMs total video duration (ms)
     * @param isPlaying  whether VLC is playing
     * @param isUserSeeking whether the user is dragging the progress bar (no periodic save then)
     * @param nowWallClockMs current timestamp
     */
    fun onTimeChanged(
        newTimeMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        isUserSeeking: Boolean,
        nowWallClockMs: Long = System.currentTimeMillis()
    ) {
        if (session.listId.isBlank() || session.contentId.isBlank()) return

        if (isPlaying && !isUserSeeking) {
            // A zero position or unknown duration is never saved.
            if (newTimeMs <= 0L || durationMs <= 0L) return

            // If the last save was at 1_000, a tick at 10_999 is skipped and one at 11_000 saves.
            if (nowWallClockMs - lastSavedWallClockTimeMs >= 10_000L) {
                lastSavedWallClockTimeMs = nowWallClockMs
                saveNow(newTimeMs, durationMs, false, nowWallClockMs)
            }
        }
    }

    /**
     * Called on pause; saves the current progress at once.
     */
    fun onPause(
        positionMs: Long,
        durationMs: Long,
        nowWallClockMs: Long = System.currentTimeMillis()
    ) {
        if (session.listId.isBlank() || session.contentId.isBlank() || positionMs <= 0L || durationMs <= 0L) return

        lastSavedWallClockTimeMs = nowWallClockMs
        saveNow(positionMs, durationMs, false, nowWallClockMs)
    }

    /**
     * Called after a seek; saves the current progress at once.
     */
    fun onSeekFinished(
        positionMs: Long,
        durationMs: Long,
        nowWallClockMs: Long = System.currentTimeMillis()
    ) {
        if (session.listId.isBlank() || session.contentId.isBlank() || positionMs <= 0L || durationMs <= 0L) return

        lastSavedWallClockTimeMs = nowWallClockMs
        saveNow(positionMs, durationMs, false, nowWallClockMs)
    }

    /**
     * Called when the media finishes: saves the duration as the position with completed = true, once.
     */
    fun onMediaFinished(
        durationMs: Long,
        nowWallClockMs: Long = System.currentTimeMillis()
    ) {
        if (session.listId.isBlank() || session.contentId.isBlank() || durationMs <= 0L) return
        if (hasExited) return
        hasExited = true
        lastSavedWallClockTimeMs = nowWallClockMs
        // Saves position equal to duration with completed true, whatever the current position is.
        saveNow(durationMs, durationMs, true, nowWallClockMs)
    }

    /**
     * Called when the player exits; makes the final save, once.
     */
    fun onPlayerExit(
        positionMs: Long,
        durationMs: Long,
        nowWallClockMs: Long = System.currentTimeMillis()
    ) {
        if (hasExited) return
        if (session.listId.isBlank() || session.contentId.isBlank() || positionMs <= 0L || durationMs <= 0L) return

        // The flag is set only after validation, so a rejected exit call can be repeated.
        hasExited = true
        saveNow(positionMs, durationMs, false, nowWallClockMs)
    }

    private fun saveNow(
        positionMs: Long,
        durationMs: Long,
        forceCompleted: Boolean,
        nowWallClockMs: Long
    ) {
        // Two saves at wall time 5_000 get 5_000 and 5_001. A clock going backwards still yields
        // increasing stamps.
        val eventTimestamp = maxOf(nowWallClockMs, lastSavedTimestamp + 1L)
        lastSavedTimestamp = eventTimestamp
        println("[TormeZo ProgressHandler] saving session=${session.contentId}, pos=$positionMs, dur=$durationMs, completed=$forceCompleted, ts=$eventTimestamp")
        onSaveProgress(session, positionMs, durationMs, forceCompleted, eventTimestamp)
    }
}
