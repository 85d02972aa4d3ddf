package com.tormezo.windows.ui

/**
 * Ignores the item and always returns null as its key.
 */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
