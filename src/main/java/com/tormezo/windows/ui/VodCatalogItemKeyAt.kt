/*
 * Turns a grid index into an item key by applying key to that movie.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.VodMovie

internal class VodCatalogItemKeyAt(private val key: (Any?) -> Any, private val items: List<VodMovie>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
