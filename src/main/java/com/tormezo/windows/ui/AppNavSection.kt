package com.tormezo.windows.ui

/**
 * Primary content areas for the Windows shell.
 */
enum class AppNavSection {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries.
     */
    HOME,
    LIVE_TV,
    VOD,
    SERIES
}
