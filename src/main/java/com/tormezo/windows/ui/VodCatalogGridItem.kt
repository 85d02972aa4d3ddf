/*
 * Draws one catalog grid cell by looking up the movie at the given index and showing it as a card
 * that reports the movie's streamId when clicked.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.tormezo.windows.model.VodMovie

internal class VodCatalogGridItem(
    private val items: List<VodMovie>,
    private val selectedStreamId: String?,
    private val onSelectMovie: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val movie = items[index]
            // A null selectedStreamId highlights no card, because streamId is passed on as a
            // non-null String.
            val isSelected = movie.streamId == selectedStreamId
            VodMovieCard(
                movie = movie,
                isSelected = isSelected,
                onClick = { onSelectMovie(movie.streamId) },
            )
        }
}
