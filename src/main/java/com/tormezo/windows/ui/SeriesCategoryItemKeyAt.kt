/*
 * Turns a per-category key function into a lookup by list position that returns a non-null key.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

class SeriesCategoryItemKeyAt(
    private val key: (XtreamCategorySummary) -> Any,
    private val items: List<XtreamCategorySummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
