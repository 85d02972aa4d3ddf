/*
 * Builds the desktop program's single borderless window and wires its Compose interface to an
 * activation view model. The content lambda first creates its setup objects inside remember
 * blocks, so they are made once and survive recomposition. These are the native library path, a
 * repository built from identity storage and an API client, and a view model whose initialize call
 * runs once. The view model's state flow then drives the window: its fullscreen flag sets the
 * window placement and decides whether the custom title bar is shown, and every user action from
 * MainAppContent is forwarded to a view model method.
 */
package com.tormezo.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.network.WindowsLcAdminApiClient
import com.tormezo.windows.repository.WindowsDeviceRepository
import com.tormezo.windows.ui.ActivationViewModel
import com.tormezo.windows.ui.theme.TormeZoTheme
import com.tormezo.windows.ui.theme.statusErrorText
import com.tormezo.windows.ui.theme.tvTextSecondary
import java.io.File

object MainApplication {
    internal val content: @Composable ApplicationScope.() -> Unit = {
        // Points JNA at the bundled VLC libraries when they are all present
        remember {
            val dir = System.getProperty("compose.application.resources.dir")
            if (dir != null) {
                val vlcDir = File(dir, "vlc")
                // All three entries must exist; if any one is missing, jna.library.path is left
                // untouched.
                val hasVlc = vlcDir.resolve("libvlc.dll").isFile && vlcDir.resolve("libvlccore.dll").isFile && vlcDir.resolve("plugins").isDirectory
                if (hasVlc) {
                    // This happens at first composition, before MainAppContent composes, so it is
                    // already set before that content's code runs.
                    System.setProperty("jna.library.path", vlcDir.absolutePath)
                }
            } else {
                // The null is only the remember block's result; nothing reads it. With no
                // resources directory property, the JNA path is left as it was.
                null
            }
        }
        val repository = remember {
            // The repository and its dependencies are created once per composition lifetime, so
            // recomposition does not rebuild the API client or reload identity.
            val identityStorage = WindowsIdentityStorage()
            // The environment variable overrides the base URL. Because ?: only replaces null, a
            // variable that is set but empty is passed through unchanged.
            val apiClient = WindowsLcAdminApiClient(System.getenv("TORMEZO_ADMIN_API_URL") ?: WindowsLcAdminApiClient.DEFAULT_BASE_URL)
            WindowsDeviceRepository(identityStorage, apiClient)
        }
        val viewModel = remember { ActivationViewModel(repository) }
        remember { viewModel.initialize() }
        val uiState by viewModel.uiState.collectAsState()
        val windowState = rememberWindowState(size = DpSize(1280.dp, 720.dp))
        val isFullscreen = uiState.isFullscreen
        LaunchedEffect(isFullscreen) {
            // The effect is keyed on the fullscreen flag, so it restarts on each flip and copies
            // it into the placement. True gives Fullscreen; false always gives Floating, so
            // leaving fullscreen never restores a maximized state.
            windowState.placement = if (uiState.isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "LC Player",
            undecorated = true,
            onPreviewKeyEvent = { false }
        ) {
            // The AWT background matches the Compose column colour: 0x04, 0x08, 0x10 equals opaque
            // 0xFF040810. Areas Compose has not painted yet therefore show the same dark tone.
            this.window.background = java.awt.Color(0x04, 0x08, 0x10)
            TormeZoTheme {
                Column(
                    modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFF040810)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The window is undecorated, so there is no native title bar. In fullscreen
                    // this custom bar is dropped too, leaving only the content area.
                    if (!uiState.isFullscreen) {
                        CustomTitleBar(
                            title = "LC Player",
                            windowState = windowState,
                            onCloseRequest = ::exitApplication
                        )
                    }
                    // weight(1f) gives the content all height left below the title bar, or the
                    // full window when the bar is hidden.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                        // Each callback only forwards to the view model, and retry reuses
                        // initialize. The category and stream refresh callbacks always pass
                        // forceRefresh = true, while onLoadAllLiveStreams passes on the caller's
                        // flag.
                        MainAppContent(
                            uiState = uiState,
                            viewModel = viewModel,
                            onCheckStatusOnline = { viewModel.checkStatusOnline() },
                            onRetryLoad = { viewModel.initialize() },
                            onSelectListAndOpenHome = { listId -> viewModel.selectListAndOpenHome(listId) },
                            onTogglePrimaryList = { listId -> viewModel.togglePrimaryList(listId) },
                            onReturnToListsFromHome = { viewModel.returnToListsFromHome() },
                            onOpenNavSection = { section -> viewModel.openNavSection(section) },
                            onSelectLiveCategory = { categoryId -> viewModel.selectLiveCategory(categoryId) },
                            onRefreshLiveCategories = { viewModel.loadLiveCategoriesForSelectedList(forceRefresh = true) },
                            onSelectStreamChannel = { streamId -> viewModel.selectStreamChannel(streamId) },
                            onUpdateChannelSearchQuery = { query -> viewModel.updateChannelSearchQuery(query) },
                            onRefreshCategoryStreams = { catId, catName ->
                                viewModel.loadLiveStreamsForCategory(catId, catName, forceRefresh = true)
                            },
                            onLoadAllLiveStreams = { forceRefresh -> viewModel.loadAllLiveStreamsForSelectedList(forceRefresh) },
                            onResolvePlaybackUrl = { streamId, ext -> viewModel.resolveLiveStreamPlaybackUrl(streamId, ext) },
                            onToggleFullscreen = { viewModel.toggleFullscreen() }
                        )
                    }
                }
            }
        }
    }

    /**
     * All three icon values use the same 14 dp size; only the close icon differs, taking the error
     * tint instead of the secondary text tint.
     */
    internal val minimizeButtonIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Minimizar",
            modifier = Modifier.size(14.dp),
            tint = tvTextSecondary
        )
    }

    internal val maximizeButtonIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.CropSquare,
            contentDescription = "Maximizar / Restaurar",
            modifier = Modifier.size(14.dp),
            tint = tvTextSecondary
        )
    }

    /**
     * The close icon's statusErrorText tint sets it apart from the minimize and maximize icons,
     * which use tvTextSecondary.
     */
    internal val closeButtonIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Fechar",
            modifier = Modifier.size(14.dp),
            tint = statusErrorText
        )
    }
}
