package com.tormezo.windows.model

/**
 * Represents a season in a series.
 */
data class SeasonItem(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int = 0,
    val airDate: String? = null,
    val cover: String? = null,
)
