package com.tormezo.windows.ui

/**
 * Maps an index of [items] to the key that [key] gives for the item at that index.
 */
class ListItemKey<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * index must be within 0 until items.size, or items[index] throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
