/*
 * The five states a resume attempt can be in, shared as a nullable State.
 */
package com.tormezo.windows.player

enum class ResumeState {
    LOADING,
    NO_RESUME,
    PENDING_SEEK,
    CONFIRMED,
    FAILED_FALLBACK
}
