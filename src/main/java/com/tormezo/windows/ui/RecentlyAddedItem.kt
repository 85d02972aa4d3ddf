package com.tormezo.windows.ui

/**
 * Recently added item (movie or series)
 */
data class RecentlyAddedItem(
    val id: String,
    val title: String,
    val cover: String?,
    val rating: String?,
    val type: RecentlyAddedType,
    val categoryId: String,
    val containerExtension: String? = "mp4",
    val addedTimestamp: Long
)
