/*
 * Models the two outcomes of a device-lists request: Success carries the device status and its
 * lists, and Error carries a user message and whether the server answered.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceListModel

/**
 * Answer of the device-lists endpoint.
 */
sealed class WindowsLcAdminListsResponse {
    data class Success(
        val httpCode: Int,
        val rawStatus: String,
        val status: ActivationStatus,
        val lists: List<DeviceListModel>,
        val displayMessage: String
    ) : WindowsLcAdminListsResponse() {
        /**
         * deviceStatus is another name for status, so both read the same value.
         */
        val deviceStatus: ActivationStatus get() = status
    }

    data class Error(
        val httpCode: Int?,
        val userMessage: String,
        val isServerReachable: Boolean,
        val cause: Throwable?
    ) : WindowsLcAdminListsResponse() {
        val displayMessage: String get() = userMessage
        val isNetworkOrTimeout: Boolean get() = !isServerReachable
    }
}
