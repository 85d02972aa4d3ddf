/*
 * Reduced list view without dns, username, password, rawStatus or expiresAt.
 */
package com.tormezo.windows.model

data class DeviceListSummary(
    val id: String,
    val title: String,
    val sourceName: String,
    val status: ListStatus,
    val formattedExpiration: String,
    val displayOrder: Int
)

/**
 * Copies the already formatted expiration text rather than reformatting expiresAt.
 */
fun DeviceListModel.toSummary(): DeviceListSummary = DeviceListSummary(
    id = id,
    title = title,
    sourceName = sourceName,
    status = status,
    formattedExpiration = formattedExpiration,
    displayOrder = displayOrder
)
