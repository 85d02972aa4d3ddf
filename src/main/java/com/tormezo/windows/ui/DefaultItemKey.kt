package com.tormezo.windows.ui

/**
 * Item function for lazy lists that yields `null` for every item. Ignores the item and always
 * returns null as its key.
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * The item is ignored; every input, null included, maps to null.
     */
    override operator fun invoke(item: Any?): Any? = null
}
