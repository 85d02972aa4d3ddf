/*
 * Builds a repository over a temporary folder, gives it two in-memory lists and marks the stored
 * identity ACTIVE, then writes the view model's state directly so the UI opens past activation.
 * The Compose application collects that state, ties the window placement to its fullscreen flag
 * and passes each screen callback to a view model method. The lists and status must be in place
 * before the seeded state is built, because the credentials and list summaries are read into it
 * only once.
 */
package com.tormezo.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.tormezo.windows.identity.WindowsContentProgressStorage
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.network.WindowsLcAdminApiClient
import com.tormezo.windows.repository.WindowsDeviceRepository
import com.tormezo.windows.ui.ActivationUiState
import com.tormezo.windows.ui.ActivationViewModel
import com.tormezo.windows.ui.theme.TormeZoTheme
import com.tormezo.windows.ui.theme.tvBackground
import java.nio.file.Files

// A system property (-Dlc.dns=...) wins over the environment (LC_DNS=...), then the default.
private fun setting(name: String, default: String) =
    System.getProperty("lc.$name") ?: System.getenv("LC_${name.uppercase()}") ?: default

/**
 * Opens the program's window behind the activation check, for trying the screens by hand: the
 * lists point at the panel stand-in (lc.dns, lc.username, lc.password; the second list has a wrong
 * password) and the state is ACTIVE and confirmed without asking the admin API. Identity and
 * progress live in a temporary folder. A refresh asks the admin API (TORMEZO_ADMIN_API_URL) as the
 * program does, and its stand-in answers "not activated".
 */
fun main() {
    // A new temporary folder is created on each run, so no identity or progress carries over
    // between launches, and both storages use the same folder.
    val dir = Files.createTempDirectory("lc-player").toFile()
    // The admin API address is TORMEZO_ADMIN_API_URL when that is set, otherwise the client's
    // DEFAULT_BASE_URL.
    val repository = WindowsDeviceRepository(
        WindowsIdentityStorage(dir),
        WindowsLcAdminApiClient(System.getenv("TORMEZO_ADMIN_API_URL") ?: WindowsLcAdminApiClient.DEFAULT_BASE_URL),
        WindowsContentProgressStorage(dir)
    )
    val dns = setting("dns", "http://127.0.0.1:8082")
    // For example, with both -Dlc.username=x and LC_USERNAME=y set, username is x. With neither
    // set, it is demo.
    val username = setting("username", "demo")
    val password = setting("password", "demo123")
    // Both entries share dns and username and differ in password and expiresAt. displayOrder 1 and
    // 2 rank them.
    repository.inMemoryLists = listOf(
        DeviceListModel("lista-1", "Lista Principal", "Painel local", dns, username, password, expiresAt = "2030-12-31", displayOrder = 1),
        DeviceListModel("lista-2", "Lista com senha errada", "Painel local", dns, username, "$password-errada", displayOrder = 2)
    )
    // The series URLs also ask identity.json for an ACTIVE status.
    val credentials = repository.identityStorage.updateStatus(ActivationStatus.ACTIVE)
    val viewModel = ActivationViewModel(repository)
    // Setting _uiState skips initialize and its online check. isOnlineConfirmed = true goes with
    // the ACTIVE credentials that updateStatus returned, so primaryListId matches what
    // identity.json now holds.
    viewModel._uiState.value = ActivationUiState(
        credentials = credentials,
        listSummaries = repository.getListSummaries(),
        primaryListId = credentials.primaryListId,
        isOnlineConfirmed = true
    )

    application {
        // Collecting here means any state change recomposes the window and everything inside it.
        val uiState by viewModel.uiState.collectAsState()
        val windowState = rememberWindowState(size = DpSize(1280.dp, 720.dp))
        // Keyed on isFullscreen, this effect runs again only when the flag flips: true gives
        // Fullscreen placement, and false gives Floating placement at the remembered window state.
        LaunchedEffect(uiState.isFullscreen) {
            windowState.placement = if (uiState.isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        }
        // undecorated removes the system title bar. CustomTitleBar takes its place with
        // windowState and exitApplication, and it is left out in fullscreen.
        Window(onCloseRequest = ::exitApplication, state = windowState, title = "LC Player", undecorated = true) {
            TormeZoTheme {
                Column(modifier = Modifier.fillMaxSize().background(tvBackground)) {
                    if (!uiState.isFullscreen) CustomTitleBar("LC Player", windowState, ::exitApplication)
                    // weight(1f) gives the content all the height the title bar leaves, and the
                    // full height when the bar is hidden.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Most callbacks are method references. The two refresh lambdas pin
                        // forceRefresh = true, and onRetryLoad runs initialize again.
                        MainAppContent(
                            uiState = uiState,
                            viewModel = viewModel,
                            onCheckStatusOnline = viewModel::checkStatusOnline,
                            onRetryLoad = viewModel::initialize,
                            onSelectListAndOpenHome = viewModel::selectListAndOpenHome,
                            onTogglePrimaryList = viewModel::togglePrimaryList,
                            onReturnToListsFromHome = viewModel::returnToListsFromHome,
                            onOpenNavSection = viewModel::openNavSection,
                            onSelectLiveCategory = viewModel::selectLiveCategory,
                            onRefreshLiveCategories = { viewModel.loadLiveCategoriesForSelectedList(forceRefresh = true) },
                            onSelectStreamChannel = viewModel::selectStreamChannel,
                            onUpdateChannelSearchQuery = viewModel::updateChannelSearchQuery,
                            onRefreshCategoryStreams = { catId, catName -> viewModel.loadLiveStreamsForCategory(catId, catName, forceRefresh = true) },
                            onLoadAllLiveStreams = viewModel::loadAllLiveStreamsForSelectedList,
                            onResolvePlaybackUrl = viewModel::resolveLiveStreamPlaybackUrl,
                            onToggleFullscreen = viewModel::toggleFullscreen
                        )
                    }
                }
            }
        }
    }
}
