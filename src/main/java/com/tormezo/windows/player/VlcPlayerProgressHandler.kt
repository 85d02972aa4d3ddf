package com.tormezo.windows.player

import com.tormezo.windows.model.PlaybackSessionIdentity

/**
 * VLC 打侧播放进度汇报防抖处理器。
 * 内部控制每 10s 触发一次真正保存动作，并支持暂停、拖拽、播完、播放器退出时立即落盘结束态。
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
     * 当 VLC 内部播放时间发生改变时调用。
     *
     * @param newTimeMs  媒体当前时间（毫秒）
     * @param durationMs 视频总时长（毫秒）
     * @param isPlaying  当前 VLC 是否在播放
     * @param isUserSeeking 当前是否处于用户拖动进度中（此时不自动保存）
     * @param nowWallClockMs 当前时间戳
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
     * 暂停时调用，立即保存当前进度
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
     * Seek 结束后调用，立即保存当前进度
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
     * 媒体播完时调用：直接以 duration 为结束点写 completed = true，只执行一次。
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
     * 播放器退出时调用，执行最终存档，只执行一次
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
