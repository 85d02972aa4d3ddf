package com.tormezo.windows.repository

import com.tormezo.windows.model.ContentProgressItem

/**
 * Retrieves all persisted series progress for a list + series id.
 *
 * Never throws; returns an empty list on failure.
 */
suspend fun WindowsDeviceRepository.getSeriesProgress(listId: String, seriesId: String): List<ContentProgressItem> {
    // Both ids are required, and a blank one returns empty without touching storage.
    if (listId.isBlank() || seriesId.isBlank()) return emptyList()
    return try { progressStorage.getSeriesProgress(listId, seriesId) } catch (e: Exception) { emptyList() }
}
