package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.LiveStreamChannelSummary
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * Row body for one channel: number, a plain icon placeholder and the name. While a search runs
 * across all channels, the channel's category name is shown under its name.
 */
@Composable
internal fun ChannelRowContent(
    isSelected: Boolean,
    channel: LiveStreamChannelSummary,
    isGlobalSearchActive: Boolean,
    categoryName: String?
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A channel without num shows a dash, so the names stay aligned.
        Text(
            text = channel.num?.toString() ?: "-",
            modifier = Modifier.width(32.dp),
            color = if (isSelected) tvSecondaryBlue else tvTextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // Placeholder in place of the channel logo; no image is loaded.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(tvSurfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.LiveTv,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (isSelected) tvSecondaryBlue else tvTextSecondary
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = channel.name,
                color = if (isSelected) tvTextPrimary else tvTextSecondary,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (isGlobalSearchActive && categoryName != null) {
                Spacer(Modifier.height(3.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(tvSurfaceVariant)
                ) {
                    ChannelCategoryLabel(categoryName)()
                }
            }
        }
    }
}
