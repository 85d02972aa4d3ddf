/*
 * Renders one row of a category list. It looks up the category at the given index and compares its
 * id with selectedCategoryId to pick the background, the border colour and the border width. It
 * draws the row as a rounded, clickable Surface whose inner content comes from CategoryRowContent.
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

import com.tormezo.windows.model.XtreamCategorySummary
import com.tormezo.windows.ui.theme.tvFocusBorder
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant

/**
 * Holds the list, the selected id and the callback, so each row needs only its scope and index
 * when invoked.
 */
internal class CategoryListItem(
    private val items: List<XtreamCategorySummary>,
    private val selectedCategoryId: String?,
    private val onSelectCategory: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val cat = items[index]
        val isSelected = cat.id == selectedCategoryId
        val bg = if (isSelected) tvSurface else Color.Transparent
        val borderColor = if (isSelected) tvFocusBorder else tvSurfaceVariant

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = if (isSelected) 1.5.dp else 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(10.dp),
                )
                .clickable(onClick = remember(onSelectCategory, cat) {
                    // The click action is kept across recompositions and rebuilt only when
                    // onSelectCategory or cat changes.
                    CategorySelectAction(onSelectCategory, cat)
                }),
            shape = RoundedCornerShape(10.dp),
            color = bg,
        ) {
            // CategoryRowContent is constructed first and then invoked to emit the row's inner
            // content.
            CategoryRowContent(isSelected, cat)()
        }
    }
}
