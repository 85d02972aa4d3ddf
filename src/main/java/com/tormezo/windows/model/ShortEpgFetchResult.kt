package com.tormezo.windows.model

// ============================================================
// Short EPG result — carries the current and next program
// of a single stream.
// ============================================================

sealed class ShortEpgFetchResult {
    /**
     * Success can still leave either program null; each variant carries streamId to identify its
     * stream.
     */
    data class Success(
        val streamId: String,
        val currentProgram: EpgProgram?,
        val nextProgram: EpgProgram?
    ) : ShortEpgFetchResult()

    data class Error(val streamId: String, val message: String) : ShortEpgFetchResult()
}
