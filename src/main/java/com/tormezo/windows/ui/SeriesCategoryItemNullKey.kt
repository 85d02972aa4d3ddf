/*
 * A key function that ignores its category and always returns null.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

object SeriesCategoryItemNullKey : (XtreamCategorySummary) -> Void? {
    override fun invoke(it: XtreamCategorySummary): Void? {
        return null
    }
}
