package com.tormezo.windows.model

/**
 * Sealed hierarchy describing the outcome of loading the VOD streams of a category.
 *
 * Success       — the movies loaded for the category.
 * NetworkError  — loading failed because of a network problem.
 * AuthError     — loading failed because of an authentication problem.
 *
 * displayMessage: human-readable error text.
 * categoryId:     the category the result belongs to.
 */
sealed class VodStreamsResult {
    /**
     * Every variant carries categoryId, so a result can be matched to the category it was loaded
     * for.
     */
    data class Success(
        val movies: List<VodMovie>,
        val categoryId: String
    ) : VodStreamsResult()

    /**
     * Separate from AuthError so an exhaustive when can treat the two failures differently.
     */
    data class NetworkError(
        val displayMessage: String,
        val categoryId: String
    ) : VodStreamsResult()

    data class AuthError(
        val displayMessage: String,
        val categoryId: String
    ) : VodStreamsResult()
}
