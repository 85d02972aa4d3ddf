/*
 * Click handler that forwards the bound category's id to onSelectCategory each time it runs.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.XtreamCategorySummary

internal class VodCategorySelectAction(private val onSelectCategory: (String) -> Unit, private val cat: XtreamCategorySummary) : () -> Unit {
    override fun invoke() {
        onSelectCategory(cat.id)
    }
}
