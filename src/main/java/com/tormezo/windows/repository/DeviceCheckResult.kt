/*
 * Models a device check's outcome as one of two closed cases, so a `when` over it must handle both
 * success and error.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceListSummary

sealed class DeviceCheckResult {
    /**
     * List data defaults to empty with no error, so a success needs only an activation status and
     * a message.
     */
    data class Success(
        val activationStatus: ActivationStatus,
        val displayMessage: String,
        val listSummaries: List<DeviceListSummary> = emptyList(),
        val listErrorMessage: String? = null,
    ) : DeviceCheckResult()

    /**
     * @param isNetworkOrTimeout whether the failure was a network error or a timeout.
     */
    data class Error(
        val httpCode: Int?,
        val displayMessage: String,
        val isNetworkOrTimeout: Boolean = false,
    ) : DeviceCheckResult()
}
