package com.tormezo.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tormezo.windows.model.EpgProgram
import com.tormezo.windows.model.ShortEpgState
import com.tormezo.windows.player.ComposeVlcPlayer
import com.tormezo.windows.ui.theme.tvBackground
import com.tormezo.windows.ui.theme.tvFocusBorder
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurface
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextMuted
import com.tormezo.windows.ui.theme.tvTextPrimary
import com.tormezo.windows.ui.theme.tvTextSecondary

/**
 * Live TV of the selected list: categories, the channels of the selected category (or, while the
 * search field holds text, the matches among all channels of the list), and the selected channel
 * playing in the embedded player with its short EPG. In fullscreen only the player is drawn.
 */
@Composable
fun LiveTvScreen(
    uiState: ActivationUiState,
    onOpenNavSection: (AppNavSection) -> Unit,
    onSelectLiveCategory: (String) -> Unit,
    onRefreshLiveCategories: () -> Unit,
    onSelectStreamChannel: (String) -> Unit,
    onUpdateChannelSearchQuery: (String) -> Unit,
    onRefreshCategoryStreams: (String, String) -> Unit,
    onLoadAllLiveStreams: (Boolean) -> Unit,
    onResolvePlaybackUrl: suspend (String, String) -> String,
    onToggleFullscreen: () -> Unit,
    onReturnToListsFromHome: () -> Unit
) {
    val isGlobalSearchActive = uiState.channelSearchQuery.isNotBlank()
    // The whole catalog is fetched once, the first time a search needs it.
    LaunchedEffect(isGlobalSearchActive, uiState.hasLoadedAllLiveStreams) {
        if (isGlobalSearchActive && !uiState.hasLoadedAllLiveStreams && !uiState.isLoadingAllLiveStreams) {
            onLoadAllLiveStreams(false)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(tvBackground)) {
        if (!uiState.isFullscreen) {
            CatalogTopBar(AppNavSection.LIVE_TV, onOpenNavSection, onReturnToListsFromHome)
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(if (uiState.isFullscreen) 0.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The player stays the last child in both modes, so toggling fullscreen keeps it
            // playing instead of building a new one.
            if (!uiState.isFullscreen) {
                LiveCategoriesColumn(uiState, onSelectLiveCategory, onRefreshLiveCategories, Modifier.width(230.dp).fillMaxHeight())
                LiveChannelsColumn(
                    uiState,
                    isGlobalSearchActive,
                    onSelectStreamChannel,
                    onUpdateChannelSearchQuery,
                    onRefreshCategoryStreams,
                    onLoadAllLiveStreams,
                    Modifier.width(320.dp).fillMaxHeight()
                )
            }
            LivePlayerColumn(uiState, onResolvePlaybackUrl, onToggleFullscreen, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

@Composable
private fun LiveCategoriesColumn(
    uiState: ActivationUiState,
    onSelectLiveCategory: (String) -> Unit,
    onRefreshLiveCategories: () -> Unit,
    modifier: Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Categorias",
                modifier = Modifier.weight(1f),
                color = tvTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onRefreshLiveCategories, modifier = Modifier.size(28.dp), enabled = !uiState.isLoadingLiveCategories) {
                Icon(Icons.Default.Refresh, contentDescription = "Atualizar categorias", modifier = Modifier.size(16.dp), tint = tvSecondaryBlue)
            }
        }
        val categories = uiState.liveCategories
        when {
            uiState.isLoadingLiveCategories -> CatalogLoading("Carregando categorias...")
            uiState.liveCategoriesErrorMessage != null -> CatalogError(uiState.liveCategoriesErrorMessage, onRetry = onRefreshLiveCategories)
            categories.isEmpty() -> CatalogMessage("Nenhuma categoria disponível nesta lista")
            else -> {
                val categoryListItem = CategoryListItem(categories, uiState.selectedLiveCategoryId, onSelectLiveCategory)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = categories.size,
                        key = ListItemKey({ it.id }, categories),
                        contentType = ListItemContentType(NoItemKey, categories)
                    ) { index -> categoryListItem(this, index) }
                }
            }
        }
    }
}

@Composable
private fun LiveChannelsColumn(
    uiState: ActivationUiState,
    isGlobalSearchActive: Boolean,
    onSelectStreamChannel: (String) -> Unit,
    onUpdateChannelSearchQuery: (String) -> Unit,
    onRefreshCategoryStreams: (String, String) -> Unit,
    onLoadAllLiveStreams: (Boolean) -> Unit,
    modifier: Modifier
) {
    val query = uiState.channelSearchQuery
    val categoryId = uiState.selectedLiveCategoryId
    val categoryName = uiState.liveCategories.find { it.id == categoryId }?.name
    val channels = remember(isGlobalSearchActive, query, uiState.allLiveStreams, uiState.liveStreamsMap, categoryId) {
        if (isGlobalSearchActive) {
            uiState.allLiveStreams.filter { it.name.contains(query.trim(), ignoreCase = true) }
        } else {
            categoryId?.let { uiState.liveStreamsMap[it] }.orEmpty()
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onUpdateChannelSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 13.sp),
            placeholder = searchPlaceholder,
            leadingIcon = searchIcon,
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton(onClick = { onUpdateChannelSearchQuery("") }) { clearSearchIcon() } }
            } else {
                null
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = tvTextPrimary,
                unfocusedTextColor = tvTextPrimary,
                focusedBorderColor = tvFocusBorder,
                unfocusedBorderColor = tvSurfaceVariant,
                cursorColor = tvSecondaryBlue
            )
        )
        Text(
            text = when {
                isGlobalSearchActive -> "Resultados da busca (${channels.size})"
                categoryName != null -> "$categoryName (${channels.size})"
                else -> "Canais"
            },
            color = tvTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        val categoryError = categoryId?.let { uiState.liveStreamsErrorMap[it] }
        when {
            isGlobalSearchActive && uiState.isLoadingAllLiveStreams -> CatalogLoading("Carregando todos os canais...")
            isGlobalSearchActive && uiState.allLiveStreamsErrorMessage != null -> CatalogError(uiState.allLiveStreamsErrorMessage, retryButtonContentAlt) { onLoadAllLiveStreams(false) }
            isGlobalSearchActive && channels.isEmpty() -> CatalogMessage("Nenhum canal encontrado para \"${query.trim()}\"")
            isGlobalSearchActive -> Unit
            categoryId == null -> CatalogMessage("Selecione uma categoria")
            categoryId in uiState.loadingStreamCategoryIds -> CatalogLoading("Carregando canais...")
            categoryError != null -> CatalogError(categoryError, retryButtonContentAlt) {
                onRefreshCategoryStreams(categoryId, categoryName.orEmpty())
            }
            channels.isEmpty() -> CatalogMessage("Nenhum canal nesta categoria")
        }
        if (channels.isNotEmpty() && (isGlobalSearchActive || categoryId !in uiState.loadingStreamCategoryIds)) {
            val channelListItem = ChannelListItem(
                channels, uiState.selectedStreamId, uiState.liveCategories, onSelectStreamChannel, isGlobalSearchActive
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = channels.size,
                    key = ChannelListKeyAt({ it.streamId }, channels),
                    contentType = ChannelListContentTypeAt(ChannelListDefaultContentType, channels)
                ) { index -> channelListItem(this, index) }
            }
        }
    }
}

@Composable
private fun LivePlayerColumn(
    uiState: ActivationUiState,
    onResolvePlaybackUrl: suspend (String, String) -> String,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier
) {
    val streamId = uiState.selectedStreamId
    if (streamId == null) {
        Box(
            modifier = modifier.clip(RoundedCornerShape(10.dp)).background(tvSurface),
            contentAlignment = Alignment.Center
        ) {
            CatalogMessage("Selecione um canal para assistir")
        }
        return
    }
    val channel = remember(streamId, uiState.liveStreamsMap, uiState.allLiveStreams) {
        uiState.liveStreamsMap.values.flatten().find { it.streamId == streamId }
            ?: uiState.allLiveStreams.find { it.streamId == streamId }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (uiState.isFullscreen) 0.dp else 10.dp)) {
        if (!uiState.isFullscreen) {
            Text(
                text = channel?.let { listOfNotNull(it.num?.toString(), it.name).joinToString(" · ") } ?: "Canal $streamId",
                color = tvTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        ComposeVlcPlayer(
            streamId = streamId,
            onResolvePlaybackUrl = onResolvePlaybackUrl,
            isFullscreen = uiState.isFullscreen,
            onToggleFullscreen = onToggleFullscreen,
            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(if (uiState.isFullscreen) 0.dp else 10.dp))
        )
        if (!uiState.isFullscreen) {
            ChannelEpgPanel(uiState.channelEpgStates[streamId])
        }
    }
}

/**
 * Now and next of the selected channel, kept on screen while a reload runs; a missing entry counts
 * as still loading.
 */
@Composable
private fun ChannelEpgPanel(epgState: ShortEpgState?) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(tvSurface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        when {
            epgState?.hasEpg == true -> {
                epgState.currentProgram?.let { EpgProgramRow(it, tvSecondaryBlue, liveBadge) }
                epgState.nextProgram?.let { EpgProgramRow(it, tvSurfaceVariant, upNextBadge) }
            }
            epgState == null || epgState.isLoading -> CatalogLoading("Carregando programação...")
            else -> CatalogMessage(epgState.errorMessage ?: "Sem programação disponível para este canal")
        }
    }
}

@Composable
private fun EpgProgramRow(program: EpgProgram, badgeColor: Color, badge: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(badgeColor)) {
            badge()
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = program.title,
                color = tvTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (program.timeRangeFormatted.isNotBlank()) {
                Text(text = program.timeRangeFormatted, color = tvTextSecondary, fontSize = 11.sp)
            }
            program.description?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = tvTextMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
