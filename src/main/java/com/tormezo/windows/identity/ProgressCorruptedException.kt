/*
 * Exception type with a message and optional cause, extending RuntimeException.
 */
package com.tormezo.windows.identity

class ProgressCorruptedException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
