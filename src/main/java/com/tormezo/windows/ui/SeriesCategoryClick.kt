/*
 * A no-argument click handler that passes one fixed category's id to the select callback.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

internal class SeriesCategoryClick(
    private val onSelectCategory: (String) -> Unit,
    private val cat: XtreamCategorySummary,
) : () -> Unit {
    override fun invoke() = onSelectCategory(cat.id)
}
