/*
 * Renders one row of a lazy list of device lists. It looks up the summary at the given index,
 * compares its id with the selected and primary ids in the UI state, and passes a card callbacks
 * that report that id.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tormezo.windows.model.DeviceListSummary

/**
 * Lazy list item content that shows the device list at a given index as a [DeviceListCard],
 * marked as selected and/or primary according to [uiState].
 */
class DeviceListItemContent(
    private val items: List<DeviceListSummary>,
    private val uiState: ActivationUiState,
    private val onSelectList: (String) -> Unit,
    private val onTogglePrimaryList: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val listSummary = items[index]
        val isSelected = uiState.selectedListId == listSummary.id
        val isPrimary = uiState.primaryListId == listSummary.id
        // A list can be both selected and primary, so the card may get both flags true.
        DeviceListCard(
            listSummary = listSummary,
            selected = isSelected,
            primary = isPrimary,
            onSelect = remember(onSelectList, listSummary) {
                {
                    // remember keeps this lambda across recompositions and rebuilds it only when
                    // the callback or the summary changes.
                    onSelectList(listSummary.id)
                }
            },
            onTogglePrimary = remember(onTogglePrimaryList, listSummary) {
                {
                    onTogglePrimaryList(listSummary.id)
                }
            }
        )
    }
}
