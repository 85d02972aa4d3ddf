package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.network.XtreamLiveClient

/**
 * Builds a playback URL for a live TV channel.
 *
 * Resolves the source list identity and returns null if the list
 * is unavailable or credentials are missing.
 */
suspend fun WindowsDeviceRepository.getLiveStreamPlaybackUrl(
    listId: String,
    streamId: String,
    extension: String
): String? {
    if (listId.isBlank() || streamId.isBlank()) return null
    // A list that exists but is not active is treated the same as a missing one.
    val list = inMemoryLists.find { it.id == listId && it.status == ListStatus.ACTIVE }
        ?: return null
    // The host must contain non-whitespace, while username and password only need to be non-empty.
    if (list.dns.isBlank() || list.username.isEmpty() || list.password.isEmpty()) return null
    return XtreamLiveClient.buildLiveStreamPlaybackUrl(list.dns, list.username, list.password, streamId, extension)
}
