/*
 * Draws one selectable category entry as a composable, with a live-TV icon and the category name
 * on the left and a chevron on the right. The isSelected flag drives the icon tints, the text
 * colour and the font weight, so selected and unselected rows differ only in styling, not in
 * layout.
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
import androidx.compose.material.icons.filled.LiveTv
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

/**
 * Implements a composable function type, so an instance can be passed wherever no-argument
 * composable content is expected, with both inputs fixed at construction.
 */
internal class CategoryRowContent(
    private val isSelected: Boolean,
    private val cat: XtreamCategorySummary
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceBetween pushes the chevron against the right edge of the padded row.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this group all the width the chevron leaves, so a long name is cut
            // short instead of pushing the chevron out of view.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.LiveTv,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isSelected) tvSecondaryBlue else tvTextMuted
                )
                Spacer(modifier = Modifier.width(10.dp))
                // A name wider than its weighted space stays on one line and ends with an
                // ellipsis.
                Text(
                    text = cat.name,
                    color = if (isSelected) tvTextPrimary else tvTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Uses the same tint rule as the leading icon, so both icons change together on
            // selection.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (isSelected) tvSecondaryBlue else tvTextMuted
            )
        }
    }
}
