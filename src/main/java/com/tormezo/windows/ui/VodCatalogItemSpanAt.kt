/*
 * Resolves a grid index to its movie and hands it, with the span scope, to span, so width rules
 * can depend on item data.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.tormezo.windows.model.VodMovie

internal class VodCatalogItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<VodMovie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
