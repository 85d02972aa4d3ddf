/*
 * Renders the series grid cell at a given index as a SeriesCard, marking it selected when its
 * series id equals the selected id.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tormezo.windows.model.SeriesItem

internal class SeriesGridItemContent(
    private val items: List<SeriesItem>,
    private val selectedSeriesId: String?,
    private val onSelectSeries: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and the item, so the same lambda instance is reused across
        // recompositions until either of them changes.
        val onClick = remember(onSelectSeries, item) { { onSelectSeries(item.seriesId) } }
        SeriesCard(
            series = item,
            isSelected = item.seriesId == selectedSeriesId,
            onClick = onClick,
        )
    }
}
