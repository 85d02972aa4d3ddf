/*
 * Exception type with a message and optional cause, extending Exception.
 */
package com.tormezo.windows.identity

class IdentityCorruptedException(message: String, cause: Throwable? = null) : Exception(message, cause)
