/*
 * Holds one series' details, with episode lists grouped under Int keys.
 */
package com.tormezo.windows.model

/**
 * Only seriesId and title lack defaults; every other field defaults to null or empty.
 */
data class SeriesDetails(
    val seriesId: String,
    val title: String,
    val cover: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val seasons: List<SeasonItem> = emptyList(),
    val episodesBySeason: Map<Int, List<EpisodeItem>> = emptyMap()
)
