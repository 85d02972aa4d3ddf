/*
 * Tests the VOD progress path. VlcPlayerProgressHandler decides when a position reaches its save
 * callback, VodResumeController decides whether saving is allowed while a resume seek is pending,
 * and safeOnPause and safeOnPlayerExit combine the two. Saves are collected in a list, and
 * wall-clock times are passed in, so throttling and timestamps can be checked exactly.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.mutableStateOf
import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.ProgressContentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VodPlaybackProgressTest {

    private data class Save(val session: PlaybackSessionIdentity, val positionMs: Long, val durationMs: Long, val completed: Boolean, val timestamp: Long)

    private val session = PlaybackSessionIdentity("lista-1", ProgressContentType.SERIES, "serie-7", "ep-3")
    private val saves = mutableListOf<Save>()
    private val duration = 600_000L

    /**
     * With 0L as the last argument, the first periodic save comes at wall time 10_000, as the
     * second test shows.
     */
    private fun handler() = VlcPlayerProgressHandler(session, { s, p, d, c, ts -> saves += Save(s, p, d, c, ts) }, 0L)

    private fun saved(positionMs: Long, completed: Boolean = false) =
        ContentProgressItem("lista-1", ProgressContentType.SERIES, "serie-7", "ep-3", positionMs, duration, completed)

    @Test
    fun `pause and exit save under the session only once the resume is confirmed, and exit saves once`() {
        // A stored position of 60_000 makes the controller wait for the resume, so saves are held
        // back while the player sits at 10_000.
        val controller = mutableStateOf<VodResumeController?>(VodResumeController(saved(60_000L)))
        val resumeState = mutableStateOf<ResumeState?>(controller.value!!.resumeState)
        val currentTime = mutableStateOf(10_000L)
        val total = mutableStateOf(duration)
        val progress = handler()

        safeOnPause(progress, resumeState, null, currentTime, controller, total)
        safeOnPlayerExit(progress, resumeState, null, currentTime, controller, total)
        assertTrue(saves.isEmpty())

        // 57_000 is within tolerance of 60_000, the line being 55_000 as the last test shows. The
        // resume is confirmed, so pause and the first exit each save 57_000, and the second exit
        // adds nothing.
        assertTrue(controller.value!!.onTimeChanged(57_000L))
        currentTime.value = 57_000L
        safeOnPause(progress, resumeState, null, currentTime, controller, total)
        safeOnPlayerExit(progress, resumeState, null, currentTime, controller, total)
        safeOnPlayerExit(progress, resumeState, null, currentTime, controller, total)
        assertEquals(listOf(session to 57_000L, session to 57_000L), saves.map { it.session to it.positionMs })
        assertTrue(saves.none { it.completed })
    }

    @Test
    fun `periodic saves come at most every 10 s of wall time and only while playing`() {
        val progress = handler()
        // Traced with a 10 s interval counted from 0: 9_999 is too early, and 10_000 saves 6_000.
        // 19_999 is too early after that. Then 30_000 is skipped while paused, while seeking and
        // with duration 0, and the last call saves 10_000.
        progress.onTimeChanged(5_000L, duration, isPlaying = true, isUserSeeking = false, nowWallClockMs = 9_999L)
        progress.onTimeChanged(6_000L, duration, isPlaying = true, isUserSeeking = false, nowWallClockMs = 10_000L)
        progress.onTimeChanged(7_000L, duration, isPlaying = true, isUserSeeking = false, nowWallClockMs = 19_999L)
        progress.onTimeChanged(8_000L, duration, isPlaying = false, isUserSeeking = false, nowWallClockMs = 30_000L)
        progress.onTimeChanged(9_000L, duration, isPlaying = true, isUserSeeking = true, nowWallClockMs = 30_000L)
        progress.onTimeChanged(9_000L, 0L, isPlaying = true, isUserSeeking = false, nowWallClockMs = 30_000L)
        progress.onTimeChanged(10_000L, duration, isPlaying = true, isUserSeeking = false, nowWallClockMs = 30_000L)
        assertEquals(listOf(6_000L to 10_000L, 10_000L to 30_000L), saves.map { it.positionMs to it.timestamp })
    }

    @Test
    fun `pause and seek save at once, restart the throttle and keep timestamps increasing`() {
        val progress = handler()
        progress.onPause(20_000L, duration, nowWallClockMs = 12_000L)
        // The seek to 0 saves nothing. The seek to 30_000 gets timestamp 12_001 because a save at
        // the same wall time as the pause is pushed 1 ms later. The throttle restarts there, so
        // 21_999 saves nothing.
        progress.onSeekFinished(0L, duration, nowWallClockMs = 12_000L)
        progress.onSeekFinished(30_000L, duration, nowWallClockMs = 12_000L)
        progress.onTimeChanged(31_000L, duration, isPlaying = true, isUserSeeking = false, nowWallClockMs = 21_999L)
        assertEquals(listOf(20_000L to 12_000L, 30_000L to 12_001L), saves.map { it.positionMs to it.timestamp })
    }

    @Test
    fun `finish saves completed at the duration once and blocks the exit save`() {
        val progress = handler()
        // The repeated finish and the exit at 100_000 add nothing, leaving one completed save at
        // the full duration.
        progress.onMediaFinished(duration)
        progress.onMediaFinished(duration)
        progress.onPlayerExit(100_000L, duration)
        assertEquals(listOf(Triple(duration, duration, true)), saves.map { Triple(it.positionMs, it.durationMs, it.completed) })

        saves.clear()
        val other = handler()
        // An exit at 0 saves nothing, 5_000 saves, and 6_000 is dropped because a handler saves on
        // exit only once.
        other.onPlayerExit(0L, duration)
        other.onPlayerExit(5_000L, duration)
        other.onPlayerExit(6_000L, duration)
        assertEquals(listOf(5_000L), saves.map { it.positionMs })
    }

    @Test
    fun `resume seeks to a saved position and withholds saves until the player reaches it`() {
        // None of these starts a resume: no item, 3_000, a completed item, and 580_000, which is
        // 20 s short of the 600_000 end.
        listOf(null, saved(3_000L), saved(60_000L, completed = true), saved(580_000L)).forEach { item ->
            val none = VodResumeController(item)
            assertEquals(ResumeState.NO_RESUME, none.resumeState)
            assertTrue(none.isSaveAuthorized(1_000L))
        }

        val controller = VodResumeController(saved(60_000L))
        // onPlaying arms the seek to 60_000. 1_000 neither confirms nor permits saving, 55_000
        // confirms, and a later timeout keeps CONFIRMED.
        controller.onPlaying()
        assertEquals(ResumeState.PENDING_SEEK, controller.resumeState)
        assertEquals(60_000L, controller.resumePositionMs)
        assertFalse(controller.onTimeChanged(1_000L))
        assertFalse(controller.isSaveAuthorized(1_000L))
        assertTrue(controller.onTimeChanged(55_000L))
        assertEquals(ResumeState.CONFIRMED, controller.resumeState)
        controller.onTimeoutFallback()
        assertEquals(ResumeState.CONFIRMED, controller.resumeState)
        assertTrue(controller.isSaveAuthorized(1_000L))
    }

    @Test
    fun `a seek that times out saves only from the saved position's tolerance line`() {
        val controller = VodResumeController(saved(60_000L))
        // A timeout before confirmation gives FAILED_FALLBACK. The state then stays put, and saves
        // are allowed only from 55_000, which is 5_000 below the saved position.
        controller.onTimeoutFallback()
        assertEquals(ResumeState.FAILED_FALLBACK, controller.resumeState)
        assertTrue(controller.onTimeChanged(2_000L))
        assertEquals(ResumeState.FAILED_FALLBACK, controller.resumeState)
        assertFalse(controller.isSaveAuthorized(54_999L))
        assertTrue(controller.isSaveAuthorized(55_000L))
    }
}
