/*
 * Splits outcomes into a category list, an auth failure, or a network failure whose timeout flag
 * defaults to false.
 */
package com.tormezo.windows.model

/**
 * Result of fetching live categories.
 */
sealed class LiveCategoriesResult {
    data class Success(val categories: List<XtreamCategorySummary>) : LiveCategoriesResult()
    data class AuthError(val displayMessage: String) : LiveCategoriesResult()
    data class NetworkError(val displayMessage: String, val isTimeout: Boolean = false) : LiveCategoriesResult()
}
