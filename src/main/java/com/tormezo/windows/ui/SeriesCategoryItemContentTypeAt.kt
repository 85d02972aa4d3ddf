/*
 * Turns a per-category content-type function into a lookup by list position.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

class SeriesCategoryItemContentTypeAt(
    private val contentType: (XtreamCategorySummary) -> Any?,
    private val items: List<XtreamCategorySummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException.
        val item = items[index]
        return contentType(item)
    }
}
