package com.tormezo.windows.player

import com.tormezo.windows.model.ContentProgressItem

/**
 * Minimal state machine for resuming a VOD item from its saved position.
 *
 * States:
 * 1. [ResumeState.LOADING]: initial state before the saved position is known; [isSaveAuthorized] refuses.
 * 2. [ResumeState.PENDING_SEEK]: a saved position exists and the player has not reached it yet (within 5 s);
 *    saving is not authorized.
 * 3. [ResumeState.CONFIRMED]: the player position reached the saved position's window; saving is allowed.
 * 4. [ResumeState.NO_RESUME]: no saved position; saving is allowed.
 * 5. [ResumeState.FAILED_FALLBACK]: the seek timed out; with a saved position, saving is allowed only from
 *    the tolerance line on.
 *
 * It depends on no UI or player code, so it can be unit tested.
 */
class VodResumeController(private val savedItem: ContentProgressItem?) {

    /**
     * The state only moves forward. No method returns it to LOADING or PENDING_SEEK.
     */
    var resumeState: ResumeState = ResumeState.LOADING
        private set

    /** Saved position used by isSaveAuthorized; 0 when nothing is saved, it is completed or it is at most 3 s. */
    val resumePositionMs: Long = if (savedItem != null && !savedItem.completed && !ContentProgressItem.isCompleted(savedItem.positionMs, savedItem.durationMs) && savedItem.positionMs > 3000L) savedItem.positionMs else 0L

    /** Whether the saved position has been loaded; set true on construction. */
    var progressLoadCompleted: Boolean = false
        private set

    init {
        // The saved position is known on construction: with one, PENDING_SEEK waits for the seek;
        // without one, NO_RESUME.
        progressLoadCompleted = true
        resumeState = if (resumePositionMs > 0) ResumeState.PENDING_SEEK else ResumeState.NO_RESUME
    }

    /** Called when playback starts; from LOADING it moves to PENDING_SEEK or NO_RESUME. */
    fun onPlaying() {
        if (resumeState == ResumeState.LOADING) {
            resumeState = if (resumePositionMs > 0) ResumeState.PENDING_SEEK else ResumeState.NO_RESUME
        }
    }

    /** Called from timeChanged; confirms the resume once [newTime] reaches the tolerance line, false while seeking. */
    fun onTimeChanged(newTime: Long): Boolean {
        // Refused until the saved position has been loaded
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
     * Timeout fallback: only PENDING_SEEK moves to FAILED_FALLBACK; saving then follows the tolerance line.
     */
    fun onTimeoutFallback() {
        // FAILED_FALLBACK is never left, because onTimeChanged confirms only from PENDING_SEEK.
        if (resumeState == ResumeState.PENDING_SEEK) {
            resumeState = ResumeState.FAILED_FALLBACK
        }
    }

    /** Whether progress may be saved at the current position [currentPos]. */
    fun isSaveAuthorized(currentPos: Long): Boolean {
        if (!progressLoadCompleted) return false
        return when (resumeState) {
            ResumeState.LOADING -> false
            // Resume in progress: no saving until the position is confirmed
            ResumeState.PENDING_SEEK -> false
            ResumeState.CONFIRMED, ResumeState.NO_RESUME -> true
            // This uses the same 5000 ms line as confirmation. With a breakpoint at 60000, saves
            // start at 55000, so an early position after a failed seek cannot overwrite stored
            // progress.
            ResumeState.FAILED_FALLBACK -> {
                // With a saved position, currentPos must reach the tolerance line, so the old progress is
                // not overwritten; without one, saving is always allowed.
                if (resumePositionMs > 0) currentPos >= resumePositionMs - 5000L else true
            }
        }
    }
}
