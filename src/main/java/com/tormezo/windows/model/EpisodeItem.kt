/*
 * Describes one series episode by season and number; the container extension is "mkv" unless
 * given, and other metadata stays null.
 */
package com.tormezo.windows.model

data class EpisodeItem(
    val id: String,
    val episodeNum: Int,
    val seasonNum: Int,
    val title: String,
    val containerExtension: String? = "mkv",
    val plot: String? = null,
    val image: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null,
)
