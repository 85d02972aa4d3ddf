/*
 * Renders one channel row. It compares the channel at the given index with selectedStreamId to
 * choose colours and border width, and looks up the channel's category name in categoriesList. A
 * rounded, clickable Surface holds the ChannelRowContent, and a click passes the channel's
 * streamId to onSelectChannel.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tormezo.windows.model.LiveStreamChannelSummary
import com.tormezo.windows.model.XtreamCategorySummary
import com.tormezo.windows.ui.theme.tvFocusBorder
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant

internal class ChannelListItem(
    private val items: List<LiveStreamChannelSummary>,
    private val selectedStreamId: String?,
    private val categoriesList: List<XtreamCategorySummary>,
    private val onSelectChannel: (String) -> Unit,
    private val isGlobalSearchActive: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val channel = items[index]
        val isSelected = channel.streamId == selectedStreamId
        val bg = if (isSelected) tvSurface else Color.Transparent
        val borderColor = if (isSelected) tvFocusBorder else tvSurfaceVariant
        // Searches the whole list for every row; the result is null when no category has the
        // channel's categoryId, and the first match wins when ids repeat.
        val categoryName = categoriesList.find { it.id == channel.categoryId }?.name

        // The clip, the border and the Surface all use the same 8dp radius, so the outline lines
        // up with the clipped area. The click lambda is remembered per callback and channel.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (isSelected) 1.5.dp else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable(onClick = remember(onSelectChannel, channel) {
                    { onSelectChannel(channel.streamId) }
                }),
            shape = RoundedCornerShape(8.dp),
            color = bg,
        ) {
            // isGlobalSearchActive and the looked-up name, possibly null, are passed on unchanged
            // for the row content to use.
            ChannelRowContent(isSelected, channel, isGlobalSearchActive, categoryName)
        }
    }
}
