/*
 * Rejects blank ids, then hands the completion flag to progressStorage.markCompleted; any
 * exception it throws also becomes null, so callers cannot tell a failed write from bad ids.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.ProgressContentType

internal fun WindowsDeviceRepository.runMarkContentCompleted(
    listId: String,
    contentId: String,
    contentType: ProgressContentType,
    episodeId: String?,
    completed: Boolean
): ContentProgressItem? {
    if (listId.isBlank() || contentId.isBlank()) return null
    return try {
        progressStorage.markCompleted(listId, contentType, contentId, episodeId, completed)
    } catch (_: Exception) {
        null
    }
}
