/*
 * Pairs a progress record with display details and derives the watched fraction and remaining
 * time.
 */
package com.tormezo.windows.model

data class ContinueWatchingItem(
    val progressItem: ContentProgressItem,
    val title: String,
    val coverUrl: String? = null,
    val rating: String? = null,
    val containerExtension: String? = "mp4"
) {
    /**
     * Clamped to 0..1, so a position past the duration reads as 1.
     */
    val progressPercent: Float
        get() = if (progressItem.durationMs > 0) {
            (progressItem.positionMs.toFloat() / progressItem.durationMs).coerceIn(0f, 1f)
        } else 0f

    val remainingTimeMs: Long
        get() = (progressItem.durationMs - progressItem.positionMs).coerceAtLeast(0L)
}
