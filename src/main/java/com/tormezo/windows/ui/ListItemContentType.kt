package com.tormezo.windows.ui

/**
 * Maps an index of [items] to the content type that [contentType] gives for the item at that index.
 */
class ListItemContentType<T : Any>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * index must be within items; a null content type passes through.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
