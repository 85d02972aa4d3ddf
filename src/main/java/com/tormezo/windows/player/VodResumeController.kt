package com.tormezo.windows.player

import com.tormezo.windows.model.ContentProgressItem

/**
 * VOD 断点恢复的最小内聚状态机。
 *
 * 状态：
 * 1. [ResumeState.LOADING]：断点尚未定下的初始态；此态下 [isSaveAuthorized] 不放行。
 * 2. [ResumeState.PENDING_SEEK]：断点存在，等待播放器真实位置到达断点（5s 容差内）；此态下不授权保存。
 * 3. [ResumeState.CONFIRMED]：播放器位置已进入断点窗口，保存放行。
 * 4. [ResumeState.NO_RESUME]：无断点，保存放行。
 * 5. [ResumeState.FAILED_FALLBACK]：seek 超时；有断点时仅当位置 ≥ 断点容差线才放行保存。
 *
 * 独立于 Android 依赖，可单元测试。
 */
class VodResumeController(private val savedItem: ContentProgressItem?) {

    /**
     * The state only moves forward. No method returns it to LOADING or PENDING_SEEK.
     */
    var resumeState: ResumeState = ResumeState.LOADING
        private set

    /** isSaveAuthorized 用的存档位置；无存档、已完成或位置不超过 3s 时为 0。 */
    val resumePositionMs: Long = if (savedItem != null && !savedItem.completed && !ContentProgressItem.isCompleted(savedItem.positionMs, savedItem.durationMs) && savedItem.positionMs > 3000L) savedItem.positionMs else 0L

    /** 断点是否已加载完成；构造时即置真。 */
    var progressLoadCompleted: Boolean = false
        private set

    init {
        // 构造时断点已确定：有断点进 PENDING_SEEK 等待 seek；无断点进 NO_RESUME。
        progressLoadCompleted = true
        resumeState = if (resumePositionMs > 0) ResumeState.PENDING_SEEK else ResumeState.NO_RESUME
    }

    /** 播放开始时调用；仍处于 LOADING 时按有无断点转入 PENDING_SEEK 或 NO_RESUME。 */
    fun onPlaying() {
        if (resumeState == ResumeState.LOADING) {
            resumeState = if (resumePositionMs > 0) ResumeState.PENDING_SEEK else ResumeState.NO_RESUME
        }
    }

    /** timeChanged 回调中调用；[newTime] 到达断点容差线时确认恢复，seek 期间返回 false。 */
    fun onTimeChanged(newTime: Long): Boolean {
        // 断点未加载完成时拒绝
        if (!progressLoadCompleted) return false
        if (resumeState == ResumeState.PENDING_SEEK && resumePositionMs > 0) {
            // The tolerance is 5000 ms, so a breakpoint at 60000 confirms once newTime reaches
            // 55000. The breakpoint is always above 3000, so this line can be negative: 4000 gives
            // -1000, and any time then confirms.
            if (newTime >= resumePositionMs - 5000L) {
                resumeState = ResumeState.CONFIRMED
            } else {
                return false
            }
        } else if (resumeState == ResumeState.LOADING) {
            resumeState = if (resumePositionMs > 0) ResumeState.PENDING_SEEK else ResumeState.NO_RESUME
        }
        return true
    }

    /**
     * 超时降级：仅 PENDING_SEEK → FAILED_FALLBACK，之后按容差线判断是否允许保存。
     */
    fun onTimeoutFallback() {
        // FAILED_FALLBACK is never left, because onTimeChanged confirms only from PENDING_SEEK.
        if (resumeState == ResumeState.PENDING_SEEK) {
            resumeState = ResumeState.FAILED_FALLBACK
        }
    }

    /** 判断当前位置 [currentPos] 是否允许保存进度。 */
    fun isSaveAuthorized(currentPos: Long): Boolean {
        if (!progressLoadCompleted) return false
        return when (resumeState) {
            ResumeState.LOADING -> false
            // 恢复进行中：位置未确认前不允许保存
            ResumeState.PENDING_SEEK -> false
            ResumeState.CONFIRMED, ResumeState.NO_RESUME -> true
            // This uses the same 5000 ms line as confirmation. With a breakpoint at 60000, saves
            // start at 55000, so an early position after a failed seek cannot overwrite stored
            // progress.
            ResumeState.FAILED_FALLBACK -> {
                // 有断点时需 currentPos ≥ 容差线才保存，防止旧进度被覆盖；无断点时无条件放行。
                if (resumePositionMs > 0) currentPos >= resumePositionMs - 5000L else true
            }
        }
    }
}
