/*
 * Turns a per-channel key function into an index-based one by reading items[index] and returning
 * whatever key gives.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.LiveStreamChannelSummary

internal class ChannelListKeyAt(
    private val key: (LiveStreamChannelSummary) -> Any,
    private val items: List<LiveStreamChannelSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
