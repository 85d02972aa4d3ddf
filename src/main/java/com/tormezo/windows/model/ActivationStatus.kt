package com.tormezo.windows.model

/**
 * Activation state of this device as the admin API reports it and identity.json stores it.
 */
enum class ActivationStatus {
    WAITING_ACTIVATION,
    ACTIVE,
    EXPIRED,
    BLOCKED
}
