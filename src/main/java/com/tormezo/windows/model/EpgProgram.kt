/*
 * Carries one guide entry and builds a display time range from its preformatted start and end
 * strings; the raw timestamps and now-playing flag are only stored.
 */
package com.tormezo.windows.model

data class EpgProgram(
    val id: String? = null,
    val title: String,
    val description: String? = null,
    val startTimeFormatted: String? = null,
    val endTimeFormatted: String? = null,
    val startTimestamp: Long? = null,
    val endTimestamp: Long? = null,
    val isNowPlaying: Boolean = false,
) {
    val timeRangeFormatted: String
        get() {
            val start = startTimeFormatted.orEmpty()
            val end = endTimeFormatted.orEmpty()
            // An end time without a start is dropped: "" and "21:00" give "".
            return when {
                start.isNotBlank() && end.isNotBlank() -> "$start - $end"
                start.isNotBlank() -> start
                else -> ""
            }
        }
}
