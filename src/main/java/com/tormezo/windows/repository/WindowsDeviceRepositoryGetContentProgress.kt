package com.tormezo.windows.repository

import com.tormezo.windows.model.ContentProgressItem

/**
 * Reads persisted progress for a progress key.
 *
 * @param progressKey Stable content key for progress lookup.
 * @return Progress item or null if not found or storage unavailable.
 */
suspend fun WindowsDeviceRepository.getContentProgress(progressKey: String): ContentProgressItem? {
    if (progressKey.isBlank()) return null
    // Storage exceptions are swallowed, so null means either no saved progress or unreadable
    // storage.
    return try {
        progressStorage.getProgress(progressKey)
    } catch (e: Exception) {
        null
    }
}
