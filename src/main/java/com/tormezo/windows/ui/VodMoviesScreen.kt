/*
 * Draws the movies section from ActivationUiState and hands every user action back through
 * callbacks, so the only state kept here is remembered values. VodMoviesScreen picks one of three
 * views in a fixed order: the player when playback is on and a movie resolves, then the details
 * pane, then the browse view. The browse view puts a categories column beside a movie grid. The
 * grid shows either the selected category's movies or a case-insensitive name filter over every
 * movie, and it asks for the full movie list when a search starts. The internal Catalog*
 * composables give the top bar, columns, cards and the loading, error and message states their
 * shared look.
 */
package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.ProgressContentType
import com.tormezo.windows.model.VodDetails
import com.tormezo.windows.model.VodMovie
import com.tormezo.windows.model.XtreamCategorySummary
import com.tormezo.windows.player.ComposeVlcVodPlayer
import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvBackground
import com.tormezo.windows.ui.theme.tvFocusBorder
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * Movies section: categories on the left and the selected category's movies in a grid, or the
 * movies of every category matching the search. A selected movie opens its details, and playing it
 * replaces the whole screen with the VOD player until it is stopped.
 */
@Composable
fun VodMoviesScreen(
    uiState: ActivationUiState,
    onOpenNavSection: (AppNavSection) -> Unit,
    onSelectVodCategory: (String) -> Unit,
    onLoadVodCategories: () -> Unit,
    onSelectVodMovie: (String) -> Unit,
    onCloseVodDetails: () -> Unit,
    onStartPlayingVod: () -> Unit,
    onStopPlayingVod: () -> Unit,
    onResolveVodUrl: suspend (String, String) -> String,
    onToggleVodFullscreen: () -> Unit,
    onUpdateVodSearch: (String) -> Unit,
    onLoadVodStreamsForCategory: (String, String) -> Unit,
    onLoadAllVodStreams: (Boolean) -> Unit,
    onBack: () -> Unit,
    onSaveVodProgress: (PlaybackSessionIdentity, Long, Long, Boolean, Long) -> Unit,
    onGetVodSessionProgress: suspend (PlaybackSessionIdentity) -> ContentProgressItem?
) {
    // With no selected stream id, both details and movie stay null, and the browse view is shown.
    val streamId = uiState.selectedVodStreamId
    val details = streamId?.let { uiState.vodDetailsMap[it] }
    // The movie comes from the loaded catalogs; a movie opened from the home row whose catalog is
    // not loaded is made from its details. The details' container extension wins when present.
    val movie = streamId?.let { id ->
        val listed = uiState.vodStreamsMap.values.asSequence().flatten().plus(uiState.allVodStreams).firstOrNull { it.streamId == id }
        // The search looks through the per-category maps first and then allVodStreams, and stops
        // lazily at the first matching streamId. For a listed movie with "mkv", details with a
        // null extension keep "mkv", while details with "mp4" replace it. A movie built only from
        // details falls back to "mp4" and to the selected category id, or "" if none is selected.
        // With neither source, movie is null.
        listed?.copy(containerExtension = details?.containerExtension ?: listed.containerExtension)
            ?: details?.let { VodMovie(streamId = id, name = it.title, containerExtension = it.containerExtension ?: "mp4", categoryId = uiState.selectedVodCategoryId.orEmpty()) }
    }

    // Both conditions are needed. If playback is flagged but no movie resolves yet (not listed and
    // no details), the top bar and browse or details view render instead of the player.
    if (uiState.isPlayingVodMovie && movie != null) {
        // Progress is keyed by the selected list id (empty string if none), the VOD content type
        // and the stream id. Saved and loaded positions therefore match only for that same triple.
        ComposeVlcVodPlayer(
            movie = movie,
            session = PlaybackSessionIdentity(uiState.selectedListId.orEmpty(), ProgressContentType.VOD, movie.streamId),
            onResolvePlaybackUrl = onResolveVodUrl,
            onLoadSessionProgress = onGetVodSessionProgress,
            onSaveProgress = onSaveVodProgress,
            isFullscreen = uiState.isFullscreen,
            onToggleFullscreen = onToggleVodFullscreen,
            onBack = onStopPlayingVod,
            modifier = Modifier.fillMaxSize()
        )
        // Returning here keeps the top bar and catalog from composing under the full-size player.
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(tvBackground)) {
        CatalogTopBar(AppNavSection.VOD, onOpenNavSection, onBack)
        // The details view needs only a stream id. The movie may still be null, which disables
        // play. Retry re-selects the same stream id through onSelectVodMovie.
        if (uiState.isViewingVodDetails && streamId != null) {
            VodDetailsContent(uiState, movie, details, onCloseVodDetails, onStartPlayingVod, onRetry = { onSelectVodMovie(streamId) })
        } else {
            Row(modifier = Modifier.fillMaxSize()) {
                // The same list is read for the empty check and for the lazy items, so the count
                // and indexes agree within one composition.
                val categories = uiState.vodCategories
                CatalogCategoriesColumn(
                    isLoading = uiState.isLoadingVodCategories,
                    errorMessage = uiState.vodCategoriesErrorMessage,
                    isEmpty = categories.isEmpty(),
                    onRetry = onLoadVodCategories
                ) {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(
                            count = categories.size,
                            key = ItemKeyAt({ (it as XtreamCategorySummary).id }, categories),
                            contentType = ItemContentTypeAt(DefaultItemKey, categories)
                        ) { index ->
                            val cat = categories[index]
                            // Selection is a plain id comparison, so no row is highlighted while
                            // selectedVodCategoryId is null.
                            val isSelected = cat.id == uiState.selectedVodCategoryId
                            // The click action is remembered per callback and category, so the
                            // same object is reused across recompositions until either one
                            // changes.
                            CatalogSelectableSurface(
                                isSelected,
                                remember(onSelectVodCategory, cat) { VodCategorySelectAction(onSelectVodCategory, cat) }
                            ) { CategoryRowContent(isSelected, cat)() }
                        }
                    }
                }
                // Sits beside the fixed 260dp categories column. Its own fillMaxSize takes the
                // rest of the row.
                VodCatalogColumn(uiState, onSelectVodMovie, onUpdateVodSearch, onLoadVodStreamsForCategory, onLoadAllVodStreams)
            }
        }
    }
}

@Composable
private fun VodCatalogColumn(
    uiState: ActivationUiState,
    onSelectVodMovie: (String) -> Unit,
    onUpdateVodSearch: (String) -> Unit,
    onLoadVodStreamsForCategory: (String, String) -> Unit,
    onLoadAllVodStreams: (Boolean) -> Unit
) {
    // Trimming makes a whitespace-only query count as no search. "  " leaves the category view
    // active, while the field still shows the untrimmed text.
    val query = uiState.vodSearchQuery.trim()
    val isSearchActive = query.isNotEmpty()
    // A search runs across every movie of the list, so those are fetched once when it starts.
    LaunchedEffect(isSearchActive) {
        // The effect restarts whenever isSearchActive flips. Turning the search off fails the
        // check and does nothing. Typing more letters keeps the same key and does not fetch again.
        // This call passes false, while the error retry below passes true.
        if (isSearchActive && !uiState.hasLoadedAllVodStreams && !uiState.isLoadingAllVodStreams) {
            onLoadAllVodStreams(false)
        }
    }
    val catId = uiState.selectedVodCategoryId
    // An id missing from the category list gives an empty title rather than failing.
    val catName = uiState.vodCategories.find { it.id == catId }?.name.orEmpty()
    // A category error is only looked up for a selected id. With a null id, categoryError is null.
    val categoryError = catId?.let { uiState.vodStreamsErrorMap[it] }
    // The list is recomputed only when one of the keys changes. In search, "mat" matches "The
    // Matrix" in any letter case. Outside search, a null or unloaded category id yields an empty
    // list.
    val movies = remember(isSearchActive, query, uiState.allVodStreams, uiState.vodStreamsMap, catId) {
        if (isSearchActive) uiState.allVodStreams.filter { it.name.contains(query, ignoreCase = true) }
        else uiState.vodStreamsMap[catId].orEmpty()
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The field gets the raw query so the user's spaces are kept. Only the filtering uses the
        // trimmed copy.
        CatalogSearchField(uiState.vodSearchQuery, "Pesquisar em todos os filmes...", onUpdateVodSearch)
        Text(
            text = if (isSearchActive) "Resultados para \"$query\"" else catName,
            color = tvTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Branch order decides which state wins. Search loading comes before search error. For
        // categories, a missing selection comes before loading, loading before error, and error
        // before the empty check. A category that is both loading and errored shows the spinner.
        when {
            isSearchActive && uiState.isLoadingAllVodStreams -> CatalogLoading("Carregando todos os filmes...")
            isSearchActive && uiState.allVodStreamsErrorMessage != null ->
                CatalogError(uiState.allVodStreamsErrorMessage) { onLoadAllVodStreams(true) }
            !isSearchActive && catId == null -> CatalogMessage("Selecione uma categoria")
            !isSearchActive && catId in uiState.loadingVodCategoryIds -> CatalogLoading("Carregando filmes...")
            !isSearchActive && catId != null && categoryError != null ->
                CatalogError(categoryError) { onLoadVodStreamsForCategory(catId, catName) }
            // Once search starts, the first composition runs before the effect marks the list as
            // loading. In that frame an empty movie list shows "Nenhum filme encontrado".
            movies.isEmpty() -> CatalogMessage(if (isSearchActive) "Nenhum filme encontrado" else "Nenhum filme nesta categoria")
            else -> {
                // Built once per composition from the current movies and selection, then called
                // for each grid index.
                val gridItem = VodCatalogGridItem(movies, uiState.selectedVodStreamId, onSelectVodMovie)
                // Adaptive fits as many columns of at least 150dp as the width allows. At 700dp
                // with 12dp gaps, (700+12)/(150+12) = 4.39 gives 4 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are keyed from each movie's streamId, and every item spans a single
                    // column.
                    items(
                        count = movies.size,
                        key = VodCatalogItemKeyAt({ (it as VodMovie).streamId }, movies),
                        span = VodCatalogItemSpanAt({ _, _ -> GridItemSpan(1) }, movies),
                        contentType = VodCatalogContentTypeAt(VodCatalogDefaultKey, movies)
                    ) { index ->
                        gridItem(this, index)
                    }
                }
            }
        }
    }
}

/**
 * The selected movie's details under the back and play buttons; loading and error replace the
 * fields, and play stays available while a listed movie is known.
 */
@Composable
private fun VodDetailsContent(
    uiState: ActivationUiState,
    movie: VodMovie?,
    details: VodDetails?,
    onCloseVodDetails: () -> Unit,
    onStartPlayingVod: () -> Unit,
    onRetry: () -> Unit
) {
    // The 220dp cover at 2:3 is 330dp tall. The text column takes the remaining width.
    Row(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The title prefers details over the listed name. With neither, the placeholder shows no
        // initial.
        CatalogCoverPlaceholder(Icons.Default.Movie, details?.title ?: movie?.name.orEmpty(), Modifier.width(220.dp))
        // Scrolling lets a long plot or cast list go past the row's height without clipping.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CatalogBackButton(onCloseVodDetails)
                // Play is enabled for any resolved movie, including one built from details alone.
                Button(onClick = onStartPlayingVod, enabled = movie != null) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(text = "Assistir", fontWeight = FontWeight.Bold)
                }
            }
            Text(
                text = details?.title ?: movie?.name.orEmpty(),
                color = tvTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // Loading hides an existing error, and an error hides loaded details. When no branch
            // applies, only the buttons and title appear.
            when {
                uiState.isLoadingVodDetails -> CatalogLoading("Carregando detalhes...")
                uiState.vodDetailsErrorMessage != null -> CatalogError(uiState.vodDetailsErrorMessage, onRetry = onRetry)
                details != null -> {
                    // Each line removes itself when its value is null or blank, so missing fields
                    // leave no empty labels.
                    CatalogInfoLine("Gênero", details.genre)
                    CatalogInfoLine("Lançamento", details.releaseDate)
                    CatalogInfoLine("Duração", details.duration)
                    CatalogInfoLine("Avaliação", details.rating)
                    CatalogInfoLine("Classificação", details.ageRating)
                    CatalogInfoLine("Diretor", details.director)
                    CatalogInfoLine("Elenco", details.cast)
                    // Only a null plot is skipped. A blank plot still adds an empty text.
                    details.plot?.let { Text(text = it, color = tvTextSecondary, fontSize = 14.sp, lineHeight = 20.sp) }
                }
            }
        }
    }
}

/**
 * A grid card: a placeholder poster with the movie's initial, its name and rating. The selected
 * movie gets the focus border.
 */
@Composable
fun VodMovieCard(movie: VodMovie, isSelected: Boolean, onClick: () -> Unit) {
    // Reuses the shared poster card with the movie icon.
    CatalogPosterCard(Icons.Default.Movie, movie.name, movie.rating, isSelected, onClick)
}

@Composable
internal fun CatalogPosterCard(icon: ImageVector, title: String, rating: String?, isSelected: Boolean, onClick: () -> Unit) {
    // Passing tvSurface overrides the selection-based default, so unselected cards keep a filled
    // background.
    CatalogSelectableSurface(isSelected, onClick, color = tvSurface) {
        Column {
            // Full width with a 2:3 ratio: a 150dp cell gives a 225dp tall placeholder.
            CatalogCoverPlaceholder(icon, title, Modifier.fillMaxWidth())
            Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = title,
                    color = tvTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Null or blank ratings add no star line, so the card gets shorter.
                if (!rating.isNullOrBlank()) {
                    Text(text = "★ $rating", color = tvTextMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Placeholder art in poster proportions: a solid rounded shape with the icon and the title's
 * initial.
 */
@Composable
internal fun CatalogCoverPlaceholder(icon: ImageVector, title: String, modifier: Modifier) {
    // The ratio is applied after the caller's modifier, so the caller sets the width and the
    // height follows.
    Box(
        modifier = modifier.aspectRatio(2f / 3f).background(tvSurfaceVariant, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = tvSecondaryBlue)
            // An empty title takes no characters and shows no letter.
            Text(text = title.take(1).uppercase(), color = tvTextSecondary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Back to the lists and the section tabs; the current section is highlighted.
 */
@Composable
internal fun CatalogTopBar(current: AppNavSection, onOpenNavSection: (AppNavSection) -> Unit, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(tvSurface).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip comes before clickable, so the press ripple stays inside the rounded corners.
        Surface(modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onBack), color = Color.Transparent, content = myListsLabel)
        // The tabs always appear in this order, whatever the current section is.
        listOf(
            AppNavSection.HOME to "Início",
            AppNavSection.LIVE_TV to "TV ao Vivo",
            AppNavSection.VOD to "Filmes",
            AppNavSection.SERIES to "Séries"
        ).forEach { (section, label) ->
            val isCurrent = section == current
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isCurrent) tvSecondaryBlue else Color.Transparent)
                    .clickable { onOpenNavSection(section) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = if (isCurrent) tvTextPrimary else tvTextSecondary,
                fontSize = 13.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

/**
 * The categories column with its loading, error (with retry) and empty states around [list].
 */
@Composable
internal fun CatalogCategoriesColumn(
    isLoading: Boolean,
    errorMessage: String?,
    isEmpty: Boolean,
    onRetry: () -> Unit,
    list: @Composable () -> Unit
) {
    // The fixed width keeps the grid's starting position the same across loading, error and loaded
    // states.
    Column(
        modifier = Modifier.width(260.dp).fillMaxHeight().background(tvBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = "Categorias", color = tvTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Loading wins over an error, and an error wins over the empty message.
        when {
            isLoading -> CatalogLoading("Carregando categorias...")
            errorMessage != null -> CatalogError(errorMessage, onRetry = onRetry)
            isEmpty -> CatalogMessage("Nenhuma categoria encontrada")
            else -> list()
        }
    }
}

/**
 * A full-width clickable rounded surface (a category row by default); the selected one gets the
 * focus border.
 */
@Composable
internal fun CatalogSelectableSurface(
    isSelected: Boolean,
    onClick: () -> Unit,
    cornerRadius: Dp = 10.dp,
    color: Color = if (isSelected) tvSurface else Color.Transparent,
    content: @Composable () -> Unit
) {
    // The thicker, focus-colored border marks selection, and the same rounded shape is used for
    // clip, border and surface.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius))
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = if (isSelected) tvFocusBorder else tvSurfaceVariant,
                shape = RoundedCornerShape(cornerRadius)
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(cornerRadius),
        color = color,
        content = content
    )
}

@Composable
internal fun CatalogSearchField(query: String, placeholder: String, onQueryChange: (String) -> Unit) {
    // The clear icon appears for any non-empty text, including only spaces. Pressing it sends ""
    // through the same change callback.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(text = placeholder, color = tvTextMuted, fontSize = 13.sp) },
        leadingIcon = searchIcon,
        trailingIcon = if (query.isNotEmpty()) {
            { IconButton(onClick = { onQueryChange("") }, content = clearSearchIcon) }
        } else null,
        singleLine = true
    )
}

@Composable
internal fun CatalogBackButton(onClick: () -> Unit) {
    // Uses the mirrored arrow, which flips for right-to-left layouts.
    OutlinedButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(text = "Voltar", modifier = Modifier.padding(start = 4.dp))
    }
}

@Composable
internal fun CatalogInfoLine(label: String, value: String?) {
    // A null or blank value renders nothing at all, label included.
    if (!value.isNullOrBlank()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = "$label:", color = tvTextMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = value, color = tvTextSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun CatalogLoading(message: String) {
    // spacedBy with CenterHorizontally keeps the 10dp gap and centers the spinner and text
    // together.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = tvSecondaryBlue, strokeWidth = 2.dp)
        Text(text = message, color = tvTextSecondary, fontSize = 13.sp)
    }
}

/**
 * Callers that pass no retryContent get retryButtonContent inside the button.
 */
@Composable
internal fun CatalogError(
    message: String,
    retryContent: @Composable RowScope.() -> Unit = retryButtonContent,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = message, color = statusErrorText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The button always shows and calls onRetry. Callers decide whether that forces a reload.
        Button(onClick = onRetry, content = retryContent)
    }
}

@Composable
internal fun CatalogMessage(message: String) {
    // The text is centered across the full width with vertical padding, so empty and hint messages
    // sit in the middle of their column.
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = tvTextMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}
