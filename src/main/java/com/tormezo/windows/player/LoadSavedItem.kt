/*
 * Fetches saved progress for the active session through the given loader; any thrown error becomes
 * null, the same result as having nothing saved.
 */
package com.tormezo.windows.player

import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.PlaybackSessionIdentity

internal suspend fun loadSavedItem(
    onLoadSessionProgress: suspend (PlaybackSessionIdentity) -> ContentProgressItem?,
    activeSession: PlaybackSessionIdentity
): ContentProgressItem? {
    return try {
        onLoadSessionProgress(activeSession)
    } catch (throwable: Throwable) {
        null
    }
}
