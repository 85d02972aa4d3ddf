package com.tormezo.windows.model

// ============================================================
// Model for a series stream
// ============================================================

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val cover: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val rating5based: Double? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val categoryId: String,
    val lastModified: String? = null
)
