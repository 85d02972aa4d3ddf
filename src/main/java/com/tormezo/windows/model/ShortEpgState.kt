package com.tormezo.windows.model

/**
 * Loading, error and program fields are independent, so one state can hold programs and hasError
 * at once.
 */
data class ShortEpgState(
    val streamId: String,
    val currentProgram: EpgProgram? = null,
    val nextProgram: EpgProgram? = null,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val errorMessage: String? = null,
) {
    /** Returns true when at least one program (current or next) is available. */
    val hasEpg: Boolean get() = currentProgram != null || nextProgram != null
}
