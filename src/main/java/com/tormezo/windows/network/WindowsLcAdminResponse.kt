package com.tormezo.windows.network

import com.tormezo.windows.model.ActivationStatus

/**
 * Answer of the device-status endpoint.
 */
sealed class WindowsLcAdminResponse {
    data class Success(
        val httpCode: Int,
        val rawStatus: String,
        val activationStatus: ActivationStatus,
        val displayMessage: String
    ) : WindowsLcAdminResponse()

    /**
     * isServerReachable is false exactly on network exceptions and timeouts, which
     * isNetworkOrTimeout reports.
     */
    data class Error(
        val httpCode: Int?,
        val userMessage: String,
        val isServerReachable: Boolean,
        val cause: Throwable?
    ) : WindowsLcAdminResponse() {
        val displayMessage: String get() = userMessage
        val isNetworkOrTimeout: Boolean get() = !isServerReachable
    }
}
