/*
 * Draws one series category row as an object that can be called as composable content. The row has
 * a library icon and the category name on the left and a chevron on the right. The isSelected flag
 * alone switches the icon tints, text color and font weight between highlighted and muted theme
 * values, and the label comes from cat.name.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.XtreamCategorySummary
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

internal class SeriesCategoryItemContent(
    private val isSelected: Boolean,
    private val cat: XtreamCategorySummary
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceBetween pushes the chevron to the right edge, and the inner row takes the rest of
        // the width.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this row only the space left after the chevron, so a long name is
            // shortened rather than pushing the chevron out of the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.VideoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isSelected) tvSecondaryBlue else tvTextMuted
                )
                Spacer(Modifier.width(10.dp))
                // With one line and an ellipsis, every row keeps the same height whatever the name
                // length.
                Text(
                    text = cat.name,
                    color = if (isSelected) tvTextPrimary else tvTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Uses the same tint rule as the leading icon, so both icons highlight together.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (isSelected) tvSecondaryBlue else tvTextMuted
            )
        }
    }
}
