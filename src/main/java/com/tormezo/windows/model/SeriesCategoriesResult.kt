/*
 * Outcome of loading series categories: the category list, or a display message for network or
 * authentication failure.
 */
package com.tormezo.windows.model

sealed class SeriesCategoriesResult {
    data class Success(val categories: List<XtreamCategorySummary>) : SeriesCategoriesResult()
    data class NetworkError(val displayMessage: String) : SeriesCategoriesResult()
    data class AuthError(val displayMessage: String) : SeriesCategoriesResult()
}
