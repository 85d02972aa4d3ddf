package com.tormezo.windows.model

/** Identifies the type of content being tracked for watch progress. */
enum class ProgressContentType {
    /**
     * Adding a constant breaks every exhaustive when over this type.
     */
    VOD,
    SERIES,
}
