/*
 * Draws a category name as small, single-line text in the secondary colour, and cuts long names
 * with an ellipsis so the label never wraps.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.ui.theme.tvTextSecondary

internal class ChannelCategoryLabel(private val categoryName: String) {
    /**
     * Holds no state of its own and always draws the name passed to the constructor, so changing
     * the text needs a new instance.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = categoryName,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = tvTextSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
