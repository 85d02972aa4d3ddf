package com.tormezo.windows.ui

/**
 * Index-based view of contentType; an out-of-range index throws before contentType runs.
 */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
