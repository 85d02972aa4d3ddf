/*
 * Drives ActivationViewModel against PanelTestServer through a real repository on the temp folder.
 * The view model's coroutines run on one worker thread. await blocks the test until uiState emits
 * a matching state and fails after 10 seconds. openList skips the activation flow: it puts lists
 * in memory, stores ACTIVE, writes a confirmed state directly and selects the first list. The
 * tests then follow categories, streams, EPG, details, playback URLs, the primary list, and saved
 * progress, each against the catalog the panel serves.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.identity.WindowsContentProgressStorage
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.ProgressContentType
import com.tormezo.windows.model.toSummary
import com.tormezo.windows.network.WindowsLcAdminApiClient
import com.tormezo.windows.repository.WindowsDeviceRepository
import com.tormezo.windows.testing.PanelTestServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executors

class ActivationViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * The panel starts listening when the test instance is built and is closed after each test.
     */
    private val panel = PanelTestServer()
    /**
     * A single thread runs the view model's coroutines. Closing it after each test ends that
     * thread.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val repository by lazy {
        WindowsDeviceRepository(WindowsIdentityStorage(dir), WindowsLcAdminApiClient(panel.url), WindowsContentProgressStorage(dir))
    }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val viewModel by lazy { ActivationViewModel(repository, CoroutineScope(SupervisorJob() + dispatcher)) }

    @AfterEach
    fun close() {
        panel.close()
        dispatcher.close()
    }

    /**
     * first suspends until uiState emits a value matching predicate. withTimeout turns a hang into
     * a failure after 10_000 ms.
     */
    private fun await(predicate: (ActivationUiState) -> Boolean) = runBlocking { withTimeout(10_000) { viewModel.uiState.first(predicate) } }

    // Behind the activation check: the lists in memory, an active confirmed state, the first list opened.
    private fun openList(vararg lists: DeviceListModel = arrayOf(panel.list())) {
        repository.inMemoryLists = lists.toList()
        // updateStatus returns the stored credentials, which go straight into the state.
        val credentials = repository.identityStorage.updateStatus(ActivationStatus.ACTIVE)
        // Setting the state directly skips the online check that would otherwise fill it.
        viewModel._uiState.value = ActivationUiState(credentials = credentials, isOnlineConfirmed = true, listSummaries = lists.map { it.toSummary() })
        viewModel.selectListAndOpenHome(lists.first().id)
    }

    @Test
    fun `refresh confirms the device with its lists and shows a notice that hides itself`() {
        // This sends a real status and lists request to the panel, which answers "active" with
        // list l1.
        viewModel.triggerRefreshWithNotice()
        val shown = await { it.isRefreshNoticeOpen }
        assertEquals(ActivationStatus.ACTIVE, shown.credentials?.status)
        assertEquals(listOf("l1"), shown.listSummaries.map { it.id })
        assertEquals("Dispositivo ativo e listas sincronizadas com sucesso", shown.refreshNoticeMessage)
        assertTrue(shown.isOnlineConfirmed && !shown.isRefreshInProgress)
        // The notice closes on its own, and once closed it has no message.
        assertNull(await { !it.isRefreshNoticeOpen }.refreshNoticeMessage)
    }

    @Test
    fun `opening another list drops the first list's content and the primary list toggles in storage`() {
        openList(panel.list("l1"), panel.list("l2"))
        viewModel.openNavSection(AppNavSection.LIVE_TV)
        // l1's live categories must be loaded before switching, so there is content to drop.
        await { it.liveCategories.isNotEmpty() }
        viewModel.returnToListsFromHome()
        viewModel.selectListAndOpenHome("l2")
        val home = await { it.selectedListId == "l2" }
        // Selecting l2 returns to HOME with l1's categories cleared.
        assertTrue(home.isHomeActive && home.currentNavSection == AppNavSection.HOME && home.liveCategories.isEmpty())

        viewModel.togglePrimaryList("l2")
        await { it.primaryListId == "l2" }
        assertEquals("l2", repository.getPrimaryListId())
        // A second toggle on the same list clears it, both in the state and in storage.
        viewModel.togglePrimaryList("l2")
        await { it.primaryListId == null }
        assertNull(repository.getPrimaryListId())
    }

    @Test
    fun `live categories lead to channels, the short epg and a playback url`() {
        openList()
        viewModel.openNavSection(AppNavSection.LIVE_TV)
        assertEquals(listOf("Notícias", "Esportes"), await { it.liveCategories.isNotEmpty() }.liveCategories.map { it.name })
        viewModel.selectLiveCategory("1")
        // Category "1" holds channels 101 and 102 on the panel.
        assertEquals(listOf("101", "102"), await { "1" in it.liveStreamsMap }.liveStreamsMap.getValue("1").map { it.streamId })
        viewModel.loadAllLiveStreamsForSelectedList()
        // All three panel channels, across both categories, are loaded.
        assertEquals(3, await { it.hasLoadedAllLiveStreams }.allLiveStreams.size)

        viewModel.selectStreamChannel("101")
        val epg = await { it.channelEpgStates["101"]?.isLoading == false }.channelEpgStates.getValue("101")
        // The Base64 title the panel sends arrives as plain text, and the next program keeps its
        // plain title.
        assertEquals("Jornal" to "Copa", epg.currentProgram?.title to epg.nextProgram?.title)
        // The URL is panel url/live/user/password/id.extension.
        assertEquals("${panel.url}/live/teste/senha/101.m3u8", runBlocking { viewModel.resolveLiveStreamPlaybackUrl("101", "m3u8") })
    }

    @Test
    fun `a failing category keeps the others and loads again on retry`() {
        // The failure is set before any request, so category "2" answers HTTP 500 from the start.
        panel.failingCategoryIds += "2"
        openList()
        viewModel.loadLiveStreamsForCategory("1", "Notícias")
        viewModel.loadLiveStreamsForCategory("2", "Esportes")
        val failed = await { "1" in it.liveStreamsMap && "2" in it.liveStreamsErrorMap }
        assertEquals("Servidor retornou erro HTTP 500", failed.liveStreamsErrorMap["2"])
        // Category "1" keeps its two channels despite the failure in "2".
        assertEquals(2, failed.liveStreamsMap.getValue("1").size)

        panel.failingCategoryIds.clear()
        // forceRefresh asks again even though "2" has an error recorded, and success removes that
        // error.
        viewModel.loadLiveStreamsForCategory("2", "Esportes", forceRefresh = true)
        assertFalse("2" in await { "2" in it.liveStreamsMap }.liveStreamsErrorMap)
    }

    @Test
    fun `a wrong password ends in the section's error`() {
        // This password differs from the panel's, so player_api.php answers 401.
        openList(panel.list(password = "errada"))
        viewModel.openNavSection(AppNavSection.LIVE_TV)
        val state = await { it.liveCategoriesErrorMessage != null }
        assertEquals("Autenticação recusada pelo servidor do provedor", state.liveCategoriesErrorMessage)
        assertTrue(!state.isLoadingLiveCategories && state.liveCategories.isEmpty())
    }

    @Test
    fun `movie categories lead to details and a playback url`() {
        openList()
        viewModel.openNavSection(AppNavSection.VOD)
        await { it.vodCategories.isNotEmpty() }
        viewModel.selectVodCategory("10")
        // Only movie 501 belongs to category "10".
        assertEquals(listOf("Filme Um"), await { "10" in it.vodStreamsMap }.vodStreamsMap.getValue("10").map { it.name })
        viewModel.selectVodMovieAndShowDetails("501")
        val details = await { !it.isLoadingVodDetails && "501" in it.vodDetailsMap }
        assertTrue(details.isViewingVodDetails)
        assertEquals("Sinopse de Filme Um", details.vodDetailsMap.getValue("501").plot)
        assertEquals("${panel.url}/movie/teste/senha/501.mp4", runBlocking { viewModel.resolveVodStreamPlaybackUrl("501", "mp4") })
    }

    @Test
    fun `series details lead to a season, an episode and a playback url`() {
        openList()
        viewModel.selectSeriesAndShowDetails("701")
        val details = await { "701" in it.seriesDetailsMap }
        // Opening details selects season 1 by default.
        assertEquals(1, details.selectedSeasonNumMap["701"])
        viewModel.selectSeason("701", 2)
        // The episode comes from the earlier snapshot. It is season 2's first episode, with id
        // "70121".
        val episode = details.seriesDetailsMap.getValue("701").episodesBySeason.getValue(2).first()
        viewModel.startPlayingSeriesEpisode(episode)
        val playing = viewModel.uiState.value
        // Playing sets the season, the episode id and the playing episode together.
        assertEquals(listOf(2, "70121", episode), listOf(playing.selectedSeasonNumMap["701"], playing.selectedEpisodeId, playing.playingEpisode))
        assertEquals("${panel.url}/series/teste/senha/70121.mkv", runBlocking { viewModel.resolveSeriesStreamPlaybackUrl("70121", "mkv") })
    }

    @Test
    fun `saved progress is read back and listed newest first in continue watching without finished items`() {
        openList()
        viewModel.loadAllVodStreamsForSelectedList()
        viewModel.loadAllSeriesForSelectedList()
        // Loading both catalogs lets continue-watching entries show their titles.
        await { it.hasLoadedAllVodStreams && it.hasLoadedAllSeriesStreams }
        val finished = PlaybackSessionIdentity("l1", ProgressContentType.VOD, "502")
        // 1_000 ms of 600_000 is not complete, so the movie appears in continue watching.
        viewModel.saveSessionProgress(finished, 1_000, 600_000, false, 1_000)
        await { it.continueWatchingList.map { item -> item.title } == listOf("Filme Dois") }
        // Completed only through the flag: 1 s of 10 min is far from the end.
        viewModel.saveSessionProgress(finished, 1_000, 600_000, true, 4_000)
        val movie = PlaybackSessionIdentity("l1", ProgressContentType.VOD, "501")
        viewModel.saveSessionProgress(movie, 60_000, 600_000, false, 2_000)
        viewModel.saveSessionProgress(PlaybackSessionIdentity("l1", ProgressContentType.SERIES, "701", "7011"), 10_000, 600_000, false, 3_000)

        // The series at 3_000 comes before the movie at 2_000, and the completed Filme Dois is
        // gone.
        await { it.continueWatchingList.map { item -> item.title } == listOf("Série Um", "Filme Um") }
        assertEquals(60_000L, runBlocking { viewModel.getSessionProgress(movie) }?.positionMs)
    }
}
