/*
 * Models the outcome of loading one category's live channels: either a success carrying the
 * channels or an auth or network error, and every case keeps the category id.
 */
package com.tormezo.windows.model

sealed class LiveStreamsResult {
    data class Success(
        val categoryId: String,
        val categoryName: String,
        val channels: List<LiveStreamChannelSummary>,
    ) : LiveStreamsResult()

    data class AuthError(
        val displayMessage: String,
        val categoryId: String,
    ) : LiveStreamsResult()

    /**
     * The timeout flag stays false unless whoever creates the error sets it.
     */
    data class NetworkError(
        val displayMessage: String,
        val categoryId: String,
        val isTimeout: Boolean = false,
    ) : LiveStreamsResult()
}
