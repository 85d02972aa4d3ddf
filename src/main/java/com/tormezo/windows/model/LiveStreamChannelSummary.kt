/*
 * Describes one live channel: its id, name and category, plus an optional icon and number.
 */
package com.tormezo.windows.model

data class LiveStreamChannelSummary(
    val streamId: String,
    val name: String,
    val streamIcon: String?,
    val categoryId: String,
    val num: Int?,
)
