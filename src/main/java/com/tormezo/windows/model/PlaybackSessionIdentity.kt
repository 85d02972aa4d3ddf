/*
 * Identifies one playback session by list, content type, content and optional episode.
 */
package com.tormezo.windows.model

data class PlaybackSessionIdentity(
    val listId: String,
    val contentType: ProgressContentType,
    val contentId: String,
    val episodeId: String? = null,
) {
    val progressKey: String
        get() {
            // The key is built from the current fields on every read and never stored, so it
            // cannot go stale after a copy changes a field.
            return ContentProgressItem.buildProgressKey(
                listId = listId,
                contentType = contentType,
                contentId = contentId,
                episodeId = episodeId,
            )
        }
}
