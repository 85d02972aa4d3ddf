/*
 * Content-type function that returns null for every channel, so all channels share a single
 * content type.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.LiveStreamChannelSummary

internal object ChannelListDefaultContentType : (LiveStreamChannelSummary) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") channel: LiveStreamChannelSummary) = null
}
