package com.tormezo.windows.repository

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.network.XtreamSeriesClient

/**
 * Builds a playback URL for a series episode.
 *
 * Resolves the source list identity and returns null if the device
 * is not active, the list is unavailable or credentials are missing.
 */
suspend fun WindowsDeviceRepository.getSeriesStreamPlaybackUrl(
    listId: String,
    episodeId: String,
    extension: String
): String? {
    if (listId.isBlank() || episodeId.isBlank()) return null
    // Device activation is checked before the list, so an inactive device gets null even for an
    // active list with full credentials.
    val creds = identityStorage.getOrInitializeCredentials()
    if (creds.status != ActivationStatus.ACTIVE) return null
    val list = inMemoryLists.find { it.id == listId && it.status == ListStatus.ACTIVE }
        ?: return null
    if (list.dns.isBlank() || list.username.isEmpty() || list.password.isEmpty()) return null
    return XtreamSeriesClient.buildSeriesStreamPlaybackUrl(list.dns, list.username, list.password, episodeId, extension)
}
