package com.tormezo.windows.model

/**
 * One category of a panel section (live, VOD or series).
 */
data class XtreamCategorySummary(
    val id: String,
    val name: String
)
