/*
 * A no-argument click action that passes this category's id to the selection callback.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

internal class CategorySelectAction(
    private val onSelectCategory: (String) -> Unit,
    private val cat: XtreamCategorySummary
) : () -> Unit {
    override fun invoke() {
        onSelectCategory(cat.id)
    }
}
