/*
 * Comparator for ContentProgressItem lists, keyed only on updatedAt.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.ContentProgressItem

import kotlin.comparisons.compareValues

// Orders items by most recently updated first.
internal class ContinueWatchingUpdatedAtComparator : Comparator<ContentProgressItem> {
    /**
     * Passing b before a reverses natural order: updatedAt 200 sorts ahead of 100, and equal
     * values return 0.
     */
    override fun compare(a: ContentProgressItem, b: ContentProgressItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
