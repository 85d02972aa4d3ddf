/*
 * Tells whether a recently added item is a movie or a series.
 */
package com.tormezo.windows.ui

enum class RecentlyAddedType { MOVIE, SERIES }
