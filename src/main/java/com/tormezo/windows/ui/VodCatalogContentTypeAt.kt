/*
 * Maps a grid index to its movie, then asks contentType for that movie's type.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.VodMovie

internal class VodCatalogContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<VodMovie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
