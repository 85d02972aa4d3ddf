/*
 * Outcome of loading series details: the details, or a display message.
 */
package com.tormezo.windows.model

sealed class SeriesDetailsResult {
    data class Success(val details: SeriesDetails) : SeriesDetailsResult()
    data class Error(val displayMessage: String) : SeriesDetailsResult()
}
