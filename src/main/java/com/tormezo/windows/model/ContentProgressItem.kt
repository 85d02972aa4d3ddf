/*
 * Holds a playback position for one item and builds a key from list, type, content and episode
 * IDs, URL-encoding each segment so colons inside an ID cannot shift the fields.
 */
package com.tormezo.windows.model

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * progressKey defaults from the other constructor arguments; nothing checks that an explicitly
 * passed key matches them.
 */
data class ContentProgressItem(
    val listId: String,
    val contentType: ProgressContentType,
    val contentId: String,
    val episodeId: String? = null,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val updatedAt: Long = System.currentTimeMillis(),
    val progressKey: String = buildProgressKey(listId, contentType, contentId, episodeId)
) {
    companion object {
        private fun encodeSegment(segment: String): String {
            return try {
                URLEncoder.encode(segment.trim(), "UTF-8")
            } catch (e: Exception) {
                segment.trim().replace(":", "%3A")
            }
        }

        fun decodeSegment(encoded: String): String {
            return try {
                URLDecoder.decode(encoded.trim(), "UTF-8")
            } catch (e: Exception) {
                encoded.trim().replace("%3A", ":")
            }
        }

        fun buildProgressKey(
            listId: String,
            contentType: ProgressContentType,
            contentId: String,
            episodeId: String? = null
        ): String {
            val encListId = encodeSegment(listId)
            val encContentId = encodeSegment(contentId)
            // A null episode becomes an empty segment, so the key keeps four fields; listId "list
            // 1", MOVIE, contentId "42" gives "list+1:MOVIE:42:".
            val encEpisodeId = encodeSegment(episodeId ?: "")

            return "$encListId:${contentType.name}:$encContentId:$encEpisodeId"
        }

        fun isCompleted(
            positionMs: Long,
            durationMs: Long,
            forceCompleted: Boolean = false
        ): Boolean {
            if (forceCompleted) return true
            // A zero or negative duration gives false unless forced; with 100000 ms, a position of
            // 92000 counts as completed and 91999 does not.
            if (durationMs <= 0L || positionMs < 0L) return false

            // Counts as completed once 92% of the duration has been reached
            return positionMs >= durationMs * 0.92
        }
    }
}
