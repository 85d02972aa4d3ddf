/*
 * Turns a per-channel content-type function into an index-based one by reading items[index] first.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.LiveStreamChannelSummary

internal class ChannelListContentTypeAt(
    private val contentType: (LiveStreamChannelSummary) -> Any?,
    private val items: List<LiveStreamChannelSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
