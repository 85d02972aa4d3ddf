/*
 * Checks the ids, finds a matching active list in inMemoryLists, and passes its dns and
 * credentials to XtreamVodClient; any failed check returns null rather than throwing.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.network.XtreamVodClient

/**
 * Returns a playable VOD URL only when [listId] maps to an [ACTIVE][ListStatus.ACTIVE] in-memory list.
 */
internal fun WindowsDeviceRepository.findVodStreamPlaybackUrl(
    listId: String,
    streamId: String,
    extension: String
): String? {
    if (listId.isBlank() || streamId.isBlank()) return null
    val list: DeviceListModel = inMemoryLists.find { it.id == listId && it.status == ListStatus.ACTIVE } ?: return null
    // dns must contain non-whitespace, but a username or password made only of spaces still
    // passes.
    if (list.dns.isBlank() || list.username.isEmpty() || list.password.isEmpty()) return null
    return XtreamVodClient.buildVodStreamPlaybackUrl(list.dns, list.username, list.password, streamId, extension)
}
