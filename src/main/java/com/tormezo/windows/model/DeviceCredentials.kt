/*
 * Immutable device id and key record; status starts WAITING_ACTIVATION and createdAt defaults to
 * construction time.
 */
package com.tormezo.windows.model

data class DeviceCredentials(
    val deviceId: String,
    val key: String,
    val status: ActivationStatus = ActivationStatus.WAITING_ACTIVATION,
    val createdAt: Long = System.currentTimeMillis(),
    val lastCheckedAt: Long? = null,
    val primaryListId: String? = null
)
