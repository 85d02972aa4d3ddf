package com.tormezo.windows.model

/**
 * Represents a single VOD movie entry.
 * Optional fields are nullable.
 */
data class VodMovie(
    val streamId: String,
    val name: String,
    val streamIcon: String? = null,
    val rating: String? = null,
    val rating5based: Double? = null,
    val containerExtension: String? = "mp4",
    val categoryId: String,
    val added: String? = null
)
