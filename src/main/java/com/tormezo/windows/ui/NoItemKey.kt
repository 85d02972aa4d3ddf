/*
 * A key function that ignores its item and always returns null.
 */
package com.tormezo.windows.ui

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
