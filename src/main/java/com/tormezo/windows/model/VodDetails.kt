/*
 * Holds one VOD item's details: streamId and title are required, and every other field, even
 * duration and rating, is a nullable String defaulting to null that callers must handle.
 */
package com.tormezo.windows.model

data class VodDetails(
    val streamId: String,
    val title: String,
    val movieImage: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val ageRating: String? = null,
    val containerExtension: String? = null,
)
