/*
 * Models loading one category's series as success with a list, network error or auth error; every
 * case carries categoryId, so a result can be matched to its category.
 */
package com.tormezo.windows.model

// ============================================================
// Sealed result for loading the series of a category
// ============================================================

sealed class SeriesStreamsResult {
    data class Success(val seriesList: List<SeriesItem>, val categoryId: String) : SeriesStreamsResult()
    data class NetworkError(val displayMessage: String, val categoryId: String) : SeriesStreamsResult()
    data class AuthError(val displayMessage: String, val categoryId: String) : SeriesStreamsResult()
}
