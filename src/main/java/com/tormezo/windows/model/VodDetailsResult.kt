/*
 * A details request yields either VodDetails or an error message for display.
 */
package com.tormezo.windows.model

sealed class VodDetailsResult {
    data class Success(val details: VodDetails) : VodDetailsResult()
    data class Error(val displayMessage: String) : VodDetailsResult()
}
