/*
 * Rejects blank ids, then forwards one progress update to progressStorage.saveProgress using named
 * arguments, so every value reaches its matching parameter; any exception becomes null.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.ProgressContentType

internal fun WindowsDeviceRepository.runSaveContentProgress(
    listId: String,
    contentId: String,
    contentType: ProgressContentType,
    episodeId: String?,
    positionMs: Long,
    durationMs: Long,
    forceCompleted: Boolean,
    updatedAt: Long
): ContentProgressItem? {
    // episodeId may be null and is passed on unchecked; positions and timestamps are not
    // range-checked here.
    if (listId.isBlank() || contentId.isBlank()) return null
    return try {
        progressStorage.saveProgress(
            listId = listId,
            contentType = contentType,
            contentId = contentId,
            episodeId = episodeId,
            positionMs = positionMs,
            durationMs = durationMs,
            forceCompleted = forceCompleted,
            updatedAt = updatedAt
        )
    } catch (_: Exception) {
        null
    }
}
