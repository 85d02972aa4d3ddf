package com.tormezo.windows.repository

import com.tormezo.windows.model.ContentProgressItem

/**
 * Returns all persisted content progress for a given list.
 */
suspend fun WindowsDeviceRepository.getContentProgressForList(listId: String): List<ContentProgressItem> {
    if (listId.isBlank()) return emptyList()
    // Any storage exception yields an empty list, which looks the same as a list with no progress.
    return try {
        progressStorage.getProgressForList(listId)
    } catch (e: Exception) {
        emptyList()
    }
}
