package com.tormezo.windows.ui

// Default item key for the catalog grid: no explicit key for any item.
internal object VodCatalogDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any?  = null
}
