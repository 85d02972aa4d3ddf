/*
 * Wraps a category load as either a summary list or a network or auth error with display text.
 */
package com.tormezo.windows.model

sealed class VodCategoriesResult {
    data class Success(val categories: List<XtreamCategorySummary>) : VodCategoriesResult()
    data class NetworkError(val displayMessage: String) : VodCategoriesResult()
    data class AuthError(val displayMessage: String) : VodCategoriesResult()
}
