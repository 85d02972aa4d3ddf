/*
 * Starts the desktop app and decides which top-level screen to show. main hands
 * MainApplication.content to Compose's application builder. CustomTitleBar draws a draggable title
 * strip whose buttons change a WindowState or call back to the caller. MainAppContent reads
 * ActivationUiState and routes in a fixed order: online activation first, then the
 * lists-versus-home choice, then the current navigation section. Live TV callbacks come from the
 * caller unchanged, while VOD, Series, Home, lists and activation callbacks are built here from
 * the ActivationViewModel.
 */
package com.tormezo.windows

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.EpisodeItem
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.ui.ActivationScreen
import com.tormezo.windows.ui.ActivationUiState
import com.tormezo.windows.ui.ActivationViewModel
import com.tormezo.windows.ui.AppNavSection
import com.tormezo.windows.ui.DeviceListsScreen
import com.tormezo.windows.ui.HomeScreen
import com.tormezo.windows.ui.LiveTvScreen
import com.tormezo.windows.ui.SeriesCatalogScreen
import com.tormezo.windows.ui.VodMoviesScreen
import com.tormezo.windows.ui.theme.tvSecondaryBlue
import com.tormezo.windows.ui.theme.tvSurfaceVariant
import com.tormezo.windows.ui.theme.tvTextPrimary

/**
 * The windows and their content are defined by MainApplication.content; this function only hands
 * that lambda to the application builder.
 */
fun main() = application(content = MainApplication.content)

/**
 * Draws the minimize glyph as a solid 14 by 2 dp bar in the primary text colour instead of using a
 * vector icon.
 */
@Composable
private fun minimizeIcon() {

    Box(
        Modifier
            .width(14.dp)
            .height(2.dp)
            .background(tvTextPrimary)
    )
}

/**
 * Draws the maximize glyph as a hollow 13 dp square with a 1.5 dp outline, matching the other
 * hand-drawn title bar glyphs.
 */
@Composable
private fun maximizeIcon() {

    Box(
        Modifier
            .size(13.dp)
            .border(BorderStroke(1.5.dp, tvTextPrimary), RectangleShape)
    )
}

@Composable
private fun closeIcon() {

    // Inside the Canvas, size is in pixels, so the 12 dp box is converted to the screen's density
    // before drawing.
    Canvas(modifier = Modifier.size(12.dp)) {
        // Each line runs corner to corner, so the two lines together form an X; the 1.5f stroke
        // width here is in pixels, not dp.
        drawLine(tvTextPrimary, Offset(0f, 0f), Offset(size.width, size.height), 1.5f)
        drawLine(tvTextPrimary, Offset(size.width, 0f), Offset(0f, size.height), 1.5f)
    }
}

/**
 * Must be called with a FrameWindowScope receiver because WindowDraggableArea needs that scope to
 * move the surrounding window.
 */
@Composable
fun FrameWindowScope.CustomTitleBar(title: String, windowState: WindowState, onCloseRequest: () -> Unit) {

    // Pressing and dragging anywhere on the bar moves the window, while the IconButtons inside
    // still take their own clicks.
    WindowDraggableArea {
        // The bar is 36 dp tall; the 1 dp border is drawn on all four sides, not only the bottom.
        Surface(
            modifier = Modifier.fillMaxWidth().height(36.dp).border(BorderStroke(1.dp, tvSurfaceVariant)),
            color = Color(0xFF070C16)
        ) {
            // SpaceBetween pushes the icon-and-title group to the left edge and the button group
            // to the right edge, with 12 dp of padding at each end.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The content description is null, so screen readers treat this icon as
                    // decoration.
                    Icon(Icons.Default.Tv, null, modifier = Modifier.size(16.dp), tint = tvSecondaryBlue)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = title, color = tvTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Minimizing only sets a flag on the shared WindowState; the window watching
                    // that state performs the actual minimize.
                    IconButton(onClick = { windowState.isMinimized = true }, modifier = Modifier.size(28.dp)) { minimizeIcon() }
                    // Toggle rule: Maximized becomes Floating, and every other placement becomes
                    // Maximized. For example, Fullscreen also goes to Maximized on the first
                    // click, not to Floating.
                    IconButton(onClick = {
                        windowState.placement = if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
                    }, modifier = Modifier.size(28.dp)) { maximizeIcon() }
                    // The bar never closes the window itself; whatever onCloseRequest does decides
                    // if and how the app exits.
                    IconButton(onClick = onCloseRequest, modifier = Modifier.size(28.dp)) { closeIcon() }
                }
            }
        }
    }
}

/**
 * Stateless router: it holds no state of its own and picks one screen purely from uiState, so
 * every screen change comes from the view model publishing a new state.
 */
@Composable
fun MainAppContent(
    uiState: ActivationUiState,
    viewModel: ActivationViewModel,
    onCheckStatusOnline: () -> Unit,
    onRetryLoad: () -> Unit,
    onSelectListAndOpenHome: (String) -> Unit,
    onTogglePrimaryList: (String) -> Unit,
    onReturnToListsFromHome: () -> Unit,
    onOpenNavSection: (AppNavSection) -> Unit,
    onSelectLiveCategory: (String) -> Unit,
    onRefreshLiveCategories: () -> Unit,
    onSelectStreamChannel: (String) -> Unit,
    onUpdateChannelSearchQuery: (String) -> Unit,
    onRefreshCategoryStreams: (String, String) -> Unit,
    onLoadAllLiveStreams: (Boolean) -> Unit,
    onResolvePlaybackUrl: suspend (String, String) -> String,
    onToggleFullscreen: () -> Unit
) {
    // Both checks must pass. With status ACTIVE but isOnlineConfirmed false, or with credentials
    // null (status is then null, not ACTIVE), the activation screen is shown.
    val isDeviceActiveOnline = uiState.isOnlineConfirmed && uiState.credentials?.status == ActivationStatus.ACTIVE

    if (isDeviceActiveOnline) {
        // isHomeActive selects between the device lists screen and the sectioned home area; the
        // navigation section is read only when this is true.
        if (uiState.isHomeActive) {
            // Any section other than LIVE_TV, VOD or SERIES falls through to HomeScreen. From
            // Home, opening a VOD or series item first switches the section and then selects the
            // item, so the matching catalogue shows its details. Home's bulk load requests both
            // VOD and series with forceRefresh false.
            when (uiState.currentNavSection) {
                // Arguments are passed by position, and several of them share the same function
                // type. Reordering LiveTvScreen's parameters would therefore still compile but
                // wire the callbacks wrongly.
                AppNavSection.LIVE_TV -> LiveTvScreen(
                    uiState, onOpenNavSection, onSelectLiveCategory, onRefreshLiveCategories, onSelectStreamChannel, onUpdateChannelSearchQuery, onRefreshCategoryStreams, onLoadAllLiveStreams, onResolvePlaybackUrl, onToggleFullscreen, onReturnToListsFromHome
                )
                // Each lambda is wrapped in remember(viewModel), so the same instance is reused
                // across recompositions until the view model changes. Category reloads and
                // per-category stream loads pass forceRefresh true, while the load-all callback
                // passes the caller's flag through.
                AppNavSection.VOD -> VodMoviesScreen(
                    uiState = uiState,
                    onOpenNavSection = onOpenNavSection,
                    onSelectVodCategory = remember(viewModel) { { catId: String -> viewModel.selectVodCategory(catId) } },
                    onLoadVodCategories = remember(viewModel) { { viewModel.loadVodCategoriesForSelectedList(forceRefresh = true) } },
                    onSelectVodMovie = remember(viewModel) { { streamId: String -> viewModel.selectVodMovieAndShowDetails(streamId) } },
                    onCloseVodDetails = remember(viewModel) { { viewModel.closeVodDetailsAndReturnToCatalog() } },
                    onStartPlayingVod = remember(viewModel) { { viewModel.startPlayingVodMovie() } },
                    onStopPlayingVod = remember(viewModel) { { viewModel.stopPlayingVodMovie() } },
                    onResolveVodUrl = remember(viewModel) { { streamId: String, ext: String -> viewModel.resolveVodStreamPlaybackUrl(streamId, ext) } },
                    onToggleVodFullscreen = remember(viewModel) { { viewModel.toggleFullscreen() } },
                    onUpdateVodSearch = remember(viewModel) { { query: String -> viewModel.updateVodSearchQuery(query) } },
                    onLoadVodStreamsForCategory = remember(viewModel) { { catId: String, catName: String -> viewModel.loadVodStreamsForCategory(catId, catName, forceRefresh = true) } },
                    onLoadAllVodStreams = remember(viewModel) { { forceRefresh: Boolean -> viewModel.loadAllVodStreamsForSelectedList(forceRefresh) } },
                    onBack = onReturnToListsFromHome,
                    onSaveVodProgress = remember(viewModel) { { session: PlaybackSessionIdentity, positionMs: Long, durationMs: Long, completed: Boolean, lastPlayedAt: Long -> viewModel.saveSessionProgress(session, positionMs, durationMs, completed, lastPlayedAt) } },
                    onGetVodSessionProgress = remember(viewModel) { { session: PlaybackSessionIdentity -> viewModel.getSessionProgress(session) } }
                )
                // Follows the same remember(viewModel) pattern as VOD. Fullscreen and the save and
                // get progress calls go to the same view model methods the VOD screen uses, keyed
                // by PlaybackSessionIdentity.
                AppNavSection.SERIES -> SeriesCatalogScreen(
                    uiState = uiState,
                    onOpenNavSection = onOpenNavSection,
                    onSelectSeriesCategory = remember(viewModel) { { catId: String -> viewModel.selectSeriesCategory(catId) } },
                    onLoadSeriesCategories = remember(viewModel) { { viewModel.loadSeriesCategoriesForSelectedList(forceRefresh = true) } },
                    onSelectSeries = remember(viewModel) { { seriesId: String -> viewModel.selectSeriesAndShowDetails(seriesId) } },
                    onCloseSeriesDetails = remember(viewModel) { { viewModel.closeSeriesDetailsAndReturnToCatalog() } },
                    onSelectSeason = remember(viewModel) { { seriesId: String, seasonNum: Int -> viewModel.selectSeason(seriesId, seasonNum) } },
                    onSelectEpisode = remember(viewModel) { { episodeId: String, epTitle: String -> viewModel.selectEpisode(episodeId, epTitle) } },
                    onStartPlayingEpisode = remember(viewModel) { { episode: EpisodeItem -> viewModel.startPlayingSeriesEpisode(episode) } },
                    onStopPlayingEpisode = remember(viewModel) { { viewModel.stopPlayingSeriesEpisode() } },
                    onResolveSeriesUrl = remember(viewModel) { { episodeId: String, ext: String -> viewModel.resolveSeriesStreamPlaybackUrl(episodeId, ext) } },
                    onToggleSeriesFullscreen = remember(viewModel) { { viewModel.toggleFullscreen() } },
                    onUpdateSeriesSearch = remember(viewModel) { { query: String -> viewModel.updateSeriesSearchQuery(query) } },
                    onLoadSeriesForCategory = remember(viewModel) { { catId: String, catName: String -> viewModel.loadSeriesForCategory(catId, catName, forceRefresh = true) } },
                    onLoadAllSeries = remember(viewModel) { { forceRefresh: Boolean -> viewModel.loadAllSeriesForSelectedList(forceRefresh) } },
                    onBack = onReturnToListsFromHome,
                    onSaveSeriesProgress = remember(viewModel) { { session: PlaybackSessionIdentity, positionMs: Long, durationMs: Long, completed: Boolean, lastPlayedAt: Long -> viewModel.saveSessionProgress(session, positionMs, durationMs, completed, lastPlayedAt) } },
                    onGetSeriesSessionProgress = remember(viewModel) { { session: PlaybackSessionIdentity -> viewModel.getSessionProgress(session) } }
                )
                else -> HomeScreen(
                    uiState,
                    onOpenNavSection,
                    onOpenVodDetailsFromHome = remember(viewModel) { { vodId: String -> viewModel.openNavSection(AppNavSection.VOD); viewModel.selectVodMovieAndShowDetails(vodId) } },
                    onOpenSeriesDetailsFromHome = remember(viewModel) { { sId: String -> viewModel.openNavSection(AppNavSection.SERIES); viewModel.selectSeriesAndShowDetails(sId) } },
                    onLoadAllVodAndSeries = remember(viewModel) { { viewModel.loadAllVodStreamsForSelectedList(forceRefresh = false); viewModel.loadAllSeriesForSelectedList(forceRefresh = false) } },
                    onReturnToListsFromHome,
                    onTriggerRefresh = remember(viewModel) { { viewModel.triggerRefreshWithNotice() } }
                )
            }
        } else {
            // Reached when the device is active but home is not open; choosing a list is expected
            // to make the state open home, and refresh goes through triggerRefreshWithNotice.
            DeviceListsScreen(uiState, onSelectListAndOpenHome, onTogglePrimaryList, onTriggerRefresh = remember(viewModel) { { viewModel.triggerRefreshWithNotice() } })
        }
    } else {
        // Shown whenever the online-active check fails. Its refresh action calls the same
        // triggerRefreshWithNotice as the lists screen, and retrying the load goes through the
        // caller's onRetryLoad.
        ActivationScreen(uiState, onRefreshDeviceStatus = remember(viewModel) { { viewModel.triggerRefreshWithNotice() } }, onRetryLoad)
    }
}
