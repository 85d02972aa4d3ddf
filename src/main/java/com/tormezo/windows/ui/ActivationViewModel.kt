/*
 * Keeps the whole UI state in one MutableStateFlow that screens observe, and turns user actions
 * into state changes and background loads. Device actions read identity.json through
 * readingIdentity, which turns storage failures into storageErrorMessage, and then call
 * runOnlineCheck. The live TV, movie and series loaders all follow one path: take the selected
 * list id, return if that data is already loading or loaded, set a loading flag, fetch in a
 * coroutine, and write the result through updateForList. refreshContinueWatching joins stored
 * progress with whichever movies and series are already loaded, so it runs again after the full
 * catalogs load and after progress is saved.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.identity.IdentityCorruptedException
import com.tormezo.windows.identity.IdentityStorageException
import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.ContinueWatchingItem
import com.tormezo.windows.model.EpisodeItem
import com.tormezo.windows.model.LiveCategoriesResult
import com.tormezo.windows.model.LiveStreamsResult
import com.tormezo.windows.model.PlaybackSessionIdentity
import com.tormezo.windows.model.ProgressContentType
import com.tormezo.windows.model.SeriesCategoriesResult
import com.tormezo.windows.model.SeriesDetailsResult
import com.tormezo.windows.model.SeriesStreamsResult
import com.tormezo.windows.model.ShortEpgFetchResult
import com.tormezo.windows.model.ShortEpgState
import com.tormezo.windows.model.VodCategoriesResult
import com.tormezo.windows.model.VodDetailsResult
import com.tormezo.windows.model.VodStreamsResult
import com.tormezo.windows.repository.DeviceCheckResult
import com.tormezo.windows.repository.WindowsDeviceRepository
import com.tormezo.windows.repository.fetchAllVodStreams
import com.tormezo.windows.repository.fetchLiveCategoriesForList
import com.tormezo.windows.repository.fetchLiveStreamsForCategory
import com.tormezo.windows.repository.fetchSeriesCategoriesForList
import com.tormezo.windows.repository.fetchSeriesDetailsForSeries
import com.tormezo.windows.repository.fetchSeriesForCategory
import com.tormezo.windows.repository.fetchShortEpgForChannel
import com.tormezo.windows.repository.fetchVodCategoriesForList
import com.tormezo.windows.repository.fetchVodDetailsForMovie
import com.tormezo.windows.repository.fetchVodStreamsForCategory
import com.tormezo.windows.repository.getContentProgress
import com.tormezo.windows.repository.getContentProgressForList
import com.tormezo.windows.repository.getLiveStreamPlaybackUrl
import com.tormezo.windows.repository.getSeriesStreamPlaybackUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns [ActivationUiState] for every screen. Each action changes the state through copy(); network
 * and file work runs on Dispatchers.IO inside [scope], whose default runs on the Swing main thread.
 * Results loaded for a list are applied only while that list is still the selected one.
 */
class ActivationViewModel(
    private val repository: WindowsDeviceRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
) {
    /**
     * Internal visibility lets other code in the module read or set the state directly. Within
     * this class every write goes through update, whose lambda may run again if another write
     * lands first, so the lambdas passed to it must not have side effects.
     */
    internal val _uiState = MutableStateFlow(ActivationUiState())
    /**
     * The read-only view handed to the screens; asStateFlow wraps the mutable flow so it cannot be
     * cast back and written.
     */
    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    // ---------------------------------------------------------------- device and lists

    /** Reads the stored identity and primary list, then runs the online check. */
    fun initialize() {
        scope.launch {
            // The storage error is cleared before reading, so a successful retry removes a message
            // left by an earlier failure.
            _uiState.update { it.copy(isLoadingLocal = true, storageErrorMessage = null) }
            // Both values are read in one IO block, so a storage or corruption exception from
            // either call discards both and yields null.
            val loaded = readingIdentity {
                withContext(Dispatchers.IO) { repository.getDeviceCredentials() to repository.getPrimaryListId() }
            }
            // On failure only the loading flag is reset; readingIdentity has already set
            // storageErrorMessage, and no online check is attempted.
            if (loaded == null) {
                _uiState.update { it.copy(isLoadingLocal = false) }
                return@launch
            }
            _uiState.update { it.copy(isLoadingLocal = false, credentials = loaded.first, primaryListId = loaded.second) }
            // The check starts only after the credentials are in state, so the screen shows the id
            // and key while the check runs.
            checkOnline()
        }
    }

    fun checkStatusOnline() {
        // Runs the same check as the last step of initialize, without the refresh notice and
        // without any guard against a check already running.
        scope.launch { checkOnline() }
    }

    private suspend fun checkOnline() {
        // isCheckingOnline is set before runOnlineCheck and cleared after it, and runOnlineCheck
        // returns normally for identity failures and both check results.
        _uiState.update { it.copy(isCheckingOnline = true) }
        runOnlineCheck()
        _uiState.update { it.copy(isCheckingOnline = false) }
    }

    /** The same check under isRefreshInProgress, then a notice that closes itself. */
    fun triggerRefreshWithNotice() {
        scope.launch {
            _uiState.update { it.copy(isRefreshInProgress = true) }
            val message = runOnlineCheck()
            // Each refresh takes the previous id plus one, so a notice with id 2 is followed by
            // one with id 3. The same id and message are passed to hideRefreshNotice below.
            val noticeId = _uiState.value.refreshNoticeId + 1
            _uiState.update {
                // One copy clears isRefreshInProgress and opens the notice, so the refresh button
                // is enabled again in the same state that shows the result.
                it.copy(isRefreshInProgress = false, refreshNoticeMessage = message, refreshNoticeId = noticeId, isRefreshNoticeOpen = true)
            }
            // Called from this coroutine only after the open notice has been published.
            hideRefreshNotice(noticeId, message)
        }
    }

    /** Asks the admin API for the status and lists; returns the message for the refresh notice. */
    private suspend fun runOnlineCheck(): String {
        // If the identity cannot be read, the method returns the storage message readingIdentity
        // just set, with orEmpty covering a null message.
        val result = readingIdentity {
            repository.checkDeviceStatusAndListsOnline()
        } ?: return _uiState.value.storageErrorMessage.orEmpty()
        return when (result) {
            is DeviceCheckResult.Success -> {
                // The check stored the new status, so the credentials are read again.
                val credentials = readingIdentity { withContext(Dispatchers.IO) { repository.getDeviceCredentials() } }
                _uiState.update {
                    // A successful check replaces the list summaries and the list error with this
                    // check's values and clears any earlier network error.
                    it.copy(
                        credentials = credentials ?: it.credentials,
                        isOnlineConfirmed = true,
                        listSummaries = result.listSummaries,
                        listErrorMessage = result.listErrorMessage,
                        networkErrorMessage = null
                    )
                }
                result.displayMessage
            }
            is DeviceCheckResult.Error -> {
                // On error the credentials and list summaries from earlier stay as they are; only
                // the online flag and the network message change.
                _uiState.update { it.copy(isOnlineConfirmed = false, networkErrorMessage = result.displayMessage) }
                result.displayMessage
            }
        }
    }

    // identity.json failures end in storageErrorMessage and a null result.
    private inline fun <T> readingIdentity(block: () -> T): T? = try {
        // Because the function is inline, block can call suspend functions such as withContext
        // whenever the caller is itself suspending.
        block()
    } catch (e: IdentityStorageException) {
        // Only these two exception types are caught; any other exception passes through to the
        // caller.
        _uiState.update { it.copy(storageErrorMessage = e.message ?: "Falha ao acessar a identidade do dispositivo") }
        null
    } catch (e: IdentityCorruptedException) {
        _uiState.update { it.copy(storageErrorMessage = e.message ?: "Arquivo de identidade corrompido") }
        null
    }

    /** Opens the home of a list; content loaded for another list is dropped. */
    fun selectListAndOpenHome(listId: String) {
        _uiState.update {
            // Picking the list that is already selected keeps everything loaded for it. Switching
            // lists rebuilds the state with withoutListContent, so no category, stream, details,
            // EPG or continue-watching entry from the old list survives.
            val kept = if (it.selectedListId == listId) it else it.withoutListContent()
            kept.copy(selectedListId = listId, isHomeActive = true, currentNavSection = AppNavSection.HOME)
        }
        // Started after selectedListId is set, because refreshContinueWatching reads the list id
        // from the state.
        scope.launch { refreshContinueWatching() }
    }

    // A fresh state that keeps only the device fields.
    private fun ActivationUiState.withoutListContent() = ActivationUiState(
        credentials = credentials,
        listSummaries = listSummaries,
        primaryListId = primaryListId,
        isFullscreen = isFullscreen,
        isLoadingLocal = isLoadingLocal,
        isCheckingOnline = isCheckingOnline,
        isOnlineConfirmed = isOnlineConfirmed,
        isRefreshInProgress = isRefreshInProgress,
        refreshNoticeMessage = refreshNoticeMessage,
        refreshNoticeId = refreshNoticeId,
        isRefreshNoticeOpen = isRefreshNoticeOpen,
        storageErrorMessage = storageErrorMessage,
        networkErrorMessage = networkErrorMessage,
        listErrorMessage = listErrorMessage
    )

    /** Makes the list the primary one, or clears it when it already is. */
    fun togglePrimaryList(listId: String) {
        scope.launch {
            // The current primary id is read when the coroutine runs. Passing the list that is
            // already primary gives null, which clears the primary list.
            val newPrimaryId = if (_uiState.value.primaryListId == listId) null else listId
            // The state changes only after the save succeeds; on a storage failure primaryListId
            // stays as it was and the storage error is shown.
            readingIdentity { withContext(Dispatchers.IO) { repository.savePrimaryListId(newPrimaryId) } } ?: return@launch
            _uiState.update { it.copy(primaryListId = newPrimaryId) }
        }
    }

    fun returnToListsFromHome() {
        // Goes back to the list picker but keeps selectedListId and the loaded content, so
        // reopening the same list through selectListAndOpenHome reuses it. Playback and fullscreen
        // are switched off.
        _uiState.update {
            it.copy(
                isHomeActive = false,
                currentNavSection = AppNavSection.HOME,
                isPlayingVodMovie = false,
                isPlayingSeriesEpisode = false,
                playingEpisode = null,
                isFullscreen = false
            )
        }
    }

    /** The first visit of a catalog section loads its categories. */
    fun openNavSection(section: AppNavSection) {
        // The section changes at once; the loader called next returns without work when the
        // categories are already present or still loading.
        _uiState.update { it.copy(currentNavSection = section) }
        when (section) {
            AppNavSection.LIVE_TV -> loadLiveCategoriesForSelectedList(forceRefresh = false)
            AppNavSection.VOD -> loadVodCategoriesForSelectedList(forceRefresh = false)
            AppNavSection.SERIES -> loadSeriesCategoriesForSelectedList(forceRefresh = false)
            AppNavSection.HOME -> Unit
        }
    }

    fun toggleFullscreen() {
        _uiState.update { it.copy(isFullscreen = !it.isFullscreen) }
    }

    // Applies a result only while its list is still the selected one.
    private fun updateForList(listId: String, change: (ActivationUiState) -> ActivationUiState) {
        // The test runs inside update against the latest state. For example, a result fetched for
        // list A that arrives after list B was selected is dropped, along with its loading-flag
        // reset. Switching lists already reset that flag through withoutListContent.
        _uiState.update { if (it.selectedListId == listId) change(it) else it }
    }

    // ---------------------------------------------------------------- Live TV

    fun loadLiveCategoriesForSelectedList(forceRefresh: Boolean = false) {
        // The guard reads a snapshot, and the loading flag below is set on the calling thread
        // before the coroutine starts, so a repeated call from the same thread returns early.
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // An empty category list counts as not loaded, so a list with no live categories is
        // fetched again on each visit. forceRefresh skips only the loaded test, never the
        // in-flight test.
        if (state.isLoadingLiveCategories || (!forceRefresh && state.liveCategories.isNotEmpty())) return
        _uiState.update { it.copy(isLoadingLiveCategories = true, liveCategoriesErrorMessage = null) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchLiveCategoriesForList(listId) }
            updateForList(listId) {
                // Every branch resets the loading flag. Both error kinds write the same message
                // field and keep the categories loaded earlier.
                when (result) {
                    is LiveCategoriesResult.Success -> it.copy(isLoadingLiveCategories = false, liveCategories = result.categories)
                    is LiveCategoriesResult.AuthError -> it.copy(isLoadingLiveCategories = false, liveCategoriesErrorMessage = result.displayMessage)
                    is LiveCategoriesResult.NetworkError -> it.copy(isLoadingLiveCategories = false, liveCategoriesErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun selectLiveCategory(categoryId: String) {
        _uiState.update { it.copy(selectedLiveCategoryId = categoryId) }
        // The name comes from the loaded categories and is empty when the id is not among them; it
        // is passed to the fetch unchanged.
        val name = _uiState.value.liveCategories.find { it.id == categoryId }?.name.orEmpty()
        loadLiveStreamsForCategory(categoryId, name, forceRefresh = false)
    }

    /** Loads one category's channels; its error stays apart from the other categories. */
    fun loadLiveStreamsForCategory(categoryId: String, categoryName: String, forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // Guards work per category: loadingStreamCategoryIds allows one fetch per id at a time,
        // and a category already in liveStreamsMap is fetched again only when forced.
        if (categoryId in state.loadingStreamCategoryIds || (!forceRefresh && categoryId in state.liveStreamsMap)) return
        // Clearing only this category's earlier error means a retry shows its progress, while
        // errors of other categories stay.
        _uiState.update { it.copy(loadingStreamCategoryIds = it.loadingStreamCategoryIds + categoryId, liveStreamsErrorMap = it.liveStreamsErrorMap - categoryId) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchLiveStreamsForCategory(listId, categoryId, categoryName) }
            updateForList(listId) {
                // done removes the id from the loading set. On error, the channels loaded earlier
                // for the category stay in liveStreamsMap beside the new error entry.
                val done = it.copy(loadingStreamCategoryIds = it.loadingStreamCategoryIds - categoryId)
                when (result) {
                    is LiveStreamsResult.Success -> done.copy(liveStreamsMap = it.liveStreamsMap + (categoryId to result.channels))
                    is LiveStreamsResult.AuthError -> done.copy(liveStreamsErrorMap = it.liveStreamsErrorMap + (categoryId to result.displayMessage))
                    is LiveStreamsResult.NetworkError -> done.copy(liveStreamsErrorMap = it.liveStreamsErrorMap + (categoryId to result.displayMessage))
                }
            }
        }
    }

    /** Loads every channel of the list, for the search across all channels. */
    fun loadAllLiveStreamsForSelectedList(forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // A separate hasLoaded flag is used here instead of an emptiness test, so a successful but
        // empty result still counts as loaded.
        if (state.isLoadingAllLiveStreams || (!forceRefresh && state.hasLoadedAllLiveStreams)) return
        _uiState.update { it.copy(isLoadingAllLiveStreams = true, allLiveStreamsErrorMessage = null) }
        scope.launch {
            val result = repository.fetchAllLiveStreams(listId)
            updateForList(listId) {
                when (result) {
                    is LiveStreamsResult.Success -> it.copy(isLoadingAllLiveStreams = false, allLiveStreams = result.channels, hasLoadedAllLiveStreams = true)
                    is LiveStreamsResult.AuthError -> it.copy(isLoadingAllLiveStreams = false, allLiveStreamsErrorMessage = result.displayMessage)
                    is LiveStreamsResult.NetworkError -> it.copy(isLoadingAllLiveStreams = false, allLiveStreamsErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun updateChannelSearchQuery(query: String) {
        _uiState.update { it.copy(channelSearchQuery = query) }
    }

    /** Selects a channel and loads its short EPG (now / next); earlier programs stay while loading. */
    fun selectStreamChannel(streamId: String) {
        // With no list selected, no channel is selected and no EPG is fetched.
        val listId = _uiState.value.selectedListId ?: return
        _uiState.update {
            // A channel seen before keeps its current and next programs while isLoading is set and
            // its old error is cleared; a channel seen for the first time starts from
            // ShortEpgState(streamId).
            val loading = (it.channelEpgStates[streamId] ?: ShortEpgState(streamId)).copy(isLoading = true, hasError = false, errorMessage = null)
            it.copy(selectedStreamId = streamId, channelEpgStates = it.channelEpgStates + (streamId to loading))
        }
        scope.launch {
            // The result replaces the whole entry. Success carries only the two programs, and an
            // error drops any programs shown before.
            val epg = when (val result = withContext(Dispatchers.IO) { repository.fetchShortEpgForChannel(listId, streamId) }) {
                is ShortEpgFetchResult.Success -> ShortEpgState(streamId, result.currentProgram, result.nextProgram)
                is ShortEpgFetchResult.Error -> ShortEpgState(streamId, hasError = true, errorMessage = result.message)
            }
            // Written for whichever channel was fetched, not only the one now selected, so
            // channels selected earlier keep their EPG in the map.
            updateForList(listId) { it.copy(channelEpgStates = it.channelEpgStates + (streamId to epg)) }
        }
    }

    /** The channel's URL in the selected list, or "" when there is none. */
    suspend fun resolveLiveStreamPlaybackUrl(streamId: String, extension: String): String {
        // With no selected list, "" is returned without calling the repository; orEmpty also turns
        // a null URL into "".
        val listId = _uiState.value.selectedListId ?: return ""
        return repository.getLiveStreamPlaybackUrl(listId, streamId, extension).orEmpty()
    }

    // ---------------------------------------------------------------- Movies

    fun loadVodCategoriesForSelectedList(forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // Same guard as the live categories loader: skip while loading, and treat an empty list as
        // not loaded unless forceRefresh is set.
        if (state.isLoadingVodCategories || (!forceRefresh && state.vodCategories.isNotEmpty())) return
        _uiState.update { it.copy(isLoadingVodCategories = true, vodCategoriesErrorMessage = null) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchVodCategoriesForList(listId) }
            updateForList(listId) {
                when (result) {
                    is VodCategoriesResult.Success -> it.copy(isLoadingVodCategories = false, vodCategories = result.categories)
                    is VodCategoriesResult.NetworkError -> it.copy(isLoadingVodCategories = false, vodCategoriesErrorMessage = result.displayMessage)
                    is VodCategoriesResult.AuthError -> it.copy(isLoadingVodCategories = false, vodCategoriesErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun selectVodCategory(categoryId: String) {
        _uiState.update { it.copy(selectedVodCategoryId = categoryId) }
        val name = _uiState.value.vodCategories.find { it.id == categoryId }?.name.orEmpty()
        loadVodStreamsForCategory(categoryId, name, forceRefresh = false)
    }

    fun loadVodStreamsForCategory(categoryId: String, categoryName: String, forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        if (categoryId in state.loadingVodCategoryIds || (!forceRefresh && categoryId in state.vodStreamsMap)) return
        // Same per-category rule as the live channels: one fetch per id, and that category's old
        // error is cleared before the fetch.
        _uiState.update { it.copy(loadingVodCategoryIds = it.loadingVodCategoryIds + categoryId, vodStreamsErrorMap = it.vodStreamsErrorMap - categoryId) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchVodStreamsForCategory(listId, categoryId, categoryName) }
            updateForList(listId) {
                val done = it.copy(loadingVodCategoryIds = it.loadingVodCategoryIds - categoryId)
                // On error, the movies loaded earlier for the category stay in vodStreamsMap
                // beside the new error entry.
                when (result) {
                    is VodStreamsResult.Success -> done.copy(vodStreamsMap = it.vodStreamsMap + (categoryId to result.movies))
                    is VodStreamsResult.NetworkError -> done.copy(vodStreamsErrorMap = it.vodStreamsErrorMap + (categoryId to result.displayMessage))
                    is VodStreamsResult.AuthError -> done.copy(vodStreamsErrorMap = it.vodStreamsErrorMap + (categoryId to result.displayMessage))
                }
            }
        }
    }

    /** Loads the whole movie catalog (search, recently added, continue watching). */
    fun loadAllVodStreamsForSelectedList(forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // hasLoadedAllVodStreams, not emptiness, marks the catalog as loaded, so an empty catalog
        // is not fetched again unless forced.
        if (state.isLoadingAllVodStreams || (!forceRefresh && state.hasLoadedAllVodStreams)) return
        _uiState.update { it.copy(isLoadingAllVodStreams = true, allVodStreamsErrorMessage = null) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchAllVodStreams(listId) }
            updateForList(listId) {
                when (result) {
                    is VodStreamsResult.Success -> it.copy(isLoadingAllVodStreams = false, allVodStreams = result.movies, hasLoadedAllVodStreams = true)
                    is VodStreamsResult.NetworkError -> it.copy(isLoadingAllVodStreams = false, allVodStreamsErrorMessage = result.displayMessage)
                    is VodStreamsResult.AuthError -> it.copy(isLoadingAllVodStreams = false, allVodStreamsErrorMessage = result.displayMessage)
                }
            }
            // Runs after the state update, because continue watching looks movies up in
            // allVodStreams. If the result was dropped for another list, refreshContinueWatching
            // reads the list selected now instead.
            if (result is VodStreamsResult.Success) refreshContinueWatching()
        }
    }

    fun updateVodSearchQuery(query: String) {
        _uiState.update { it.copy(vodSearchQuery = query) }
    }

    /** Shows a movie's details, loading them (get_vod_info) the first time. */
    fun selectVodMovieAndShowDetails(streamId: String) {
        val listId = _uiState.value.selectedListId ?: return
        // Cached details are shown at once with no spinner; the test uses the state read before
        // the update.
        val loaded = streamId in _uiState.value.vodDetailsMap
        _uiState.update {
            // The previous movie's error is cleared even when cached details let the fetch be
            // skipped.
            it.copy(selectedVodStreamId = streamId, isViewingVodDetails = true, isLoadingVodDetails = !loaded, vodDetailsErrorMessage = null)
        }
        if (loaded) return
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchVodDetailsForMovie(listId, streamId) }
            updateForList(listId) {
                // On error nothing is stored in vodDetailsMap, so selecting the movie again
                // retries the fetch.
                when (result) {
                    is VodDetailsResult.Success -> it.copy(isLoadingVodDetails = false, vodDetailsMap = it.vodDetailsMap + (streamId to result.details))
                    is VodDetailsResult.Error -> it.copy(isLoadingVodDetails = false, vodDetailsErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun closeVodDetailsAndReturnToCatalog() {
        // Closing the details also stops movie playback, but fullscreen stays as it is, unlike in
        // stopPlayingVodMovie.
        _uiState.update { it.copy(isViewingVodDetails = false, isPlayingVodMovie = false, vodDetailsErrorMessage = null) }
    }

    fun startPlayingVodMovie() {
        _uiState.update { it.copy(isPlayingVodMovie = true) }
    }

    fun stopPlayingVodMovie() {
        // Stopping playback also leaves fullscreen.
        _uiState.update { it.copy(isPlayingVodMovie = false, isFullscreen = false) }
    }

    /** The movie's URL in the selected list, or "" when there is none. */
    suspend fun resolveVodStreamPlaybackUrl(streamId: String, extension: String): String {
        val listId = _uiState.value.selectedListId ?: return ""
        return repository.getVodStreamPlaybackUrl(listId, streamId, extension)
    }

    // ---------------------------------------------------------------- Series

    fun loadSeriesCategoriesForSelectedList(forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // Same guard as the other category loaders, here for the series categories.
        if (state.isLoadingSeriesCategories || (!forceRefresh && state.seriesCategories.isNotEmpty())) return
        _uiState.update { it.copy(isLoadingSeriesCategories = true, seriesCategoriesErrorMessage = null) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchSeriesCategoriesForList(listId) }
            updateForList(listId) {
                when (result) {
                    is SeriesCategoriesResult.Success -> it.copy(isLoadingSeriesCategories = false, seriesCategories = result.categories)
                    is SeriesCategoriesResult.NetworkError -> it.copy(isLoadingSeriesCategories = false, seriesCategoriesErrorMessage = result.displayMessage)
                    is SeriesCategoriesResult.AuthError -> it.copy(isLoadingSeriesCategories = false, seriesCategoriesErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun selectSeriesCategory(categoryId: String) {
        _uiState.update { it.copy(selectedSeriesCategoryId = categoryId) }
        val name = _uiState.value.seriesCategories.find { it.id == categoryId }?.name.orEmpty()
        loadSeriesForCategory(categoryId, name, forceRefresh = false)
    }

    fun loadSeriesForCategory(categoryId: String, categoryName: String, forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // Same per-category guard as live and movies: one fetch per id, and no new fetch for a
        // loaded category unless forced.
        if (categoryId in state.loadingSeriesCategoryIds || (!forceRefresh && categoryId in state.seriesStreamsMap)) return
        _uiState.update { it.copy(loadingSeriesCategoryIds = it.loadingSeriesCategoryIds + categoryId, seriesStreamsErrorMap = it.seriesStreamsErrorMap - categoryId) }
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchSeriesForCategory(listId, categoryId, categoryName) }
            updateForList(listId) {
                val done = it.copy(loadingSeriesCategoryIds = it.loadingSeriesCategoryIds - categoryId)
                when (result) {
                    is SeriesStreamsResult.Success -> done.copy(seriesStreamsMap = it.seriesStreamsMap + (categoryId to result.seriesList))
                    is SeriesStreamsResult.NetworkError -> done.copy(seriesStreamsErrorMap = it.seriesStreamsErrorMap + (categoryId to result.displayMessage))
                    is SeriesStreamsResult.AuthError -> done.copy(seriesStreamsErrorMap = it.seriesStreamsErrorMap + (categoryId to result.displayMessage))
                }
            }
        }
    }

    /** Loads the whole series catalog (search, recently added, continue watching). */
    fun loadAllSeriesForSelectedList(forceRefresh: Boolean = false) {
        val state = _uiState.value
        val listId = state.selectedListId ?: return
        // An empty but successful series catalog still sets hasLoadedAllSeriesStreams, so it is
        // not fetched again unless forced.
        if (state.isLoadingAllSeriesStreams || (!forceRefresh && state.hasLoadedAllSeriesStreams)) return
        _uiState.update { it.copy(isLoadingAllSeriesStreams = true, allSeriesStreamsErrorMessage = null) }
        scope.launch {
            val result = repository.fetchAllSeries(listId)
            updateForList(listId) {
                when (result) {
                    is SeriesStreamsResult.Success -> it.copy(isLoadingAllSeriesStreams = false, allSeriesStreams = result.seriesList, hasLoadedAllSeriesStreams = true)
                    is SeriesStreamsResult.NetworkError -> it.copy(isLoadingAllSeriesStreams = false, allSeriesStreamsErrorMessage = result.displayMessage)
                    is SeriesStreamsResult.AuthError -> it.copy(isLoadingAllSeriesStreams = false, allSeriesStreamsErrorMessage = result.displayMessage)
                }
            }
            // As with movies, continue watching is rebuilt after allSeriesStreams is in state, so
            // series progress can find its series.
            if (result is SeriesStreamsResult.Success) refreshContinueWatching()
        }
    }

    fun updateSeriesSearchQuery(query: String) {
        _uiState.update { it.copy(seriesSearchQuery = query) }
    }

    /** Shows a series' seasons and episodes, loading them the first time with its first season chosen. */
    fun selectSeriesAndShowDetails(seriesId: String) {
        val listId = _uiState.value.selectedListId ?: return
        // Cached details skip the fetch and the spinner; the previous series' error is cleared
        // either way.
        val loaded = seriesId in _uiState.value.seriesDetailsMap
        _uiState.update {
            it.copy(selectedSeriesId = seriesId, isViewingSeriesDetails = true, isLoadingSeriesDetails = !loaded, seriesDetailsErrorMessage = null)
        }
        if (loaded) return
        scope.launch {
            val result = withContext(Dispatchers.IO) { repository.fetchSeriesDetailsForSeries(listId, seriesId) }
            updateForList(listId) {
                when (result) {
                    is SeriesDetailsResult.Success -> {
                        val details = result.details
                        // The first entry of seasons is used. When seasons is empty, the lowest
                        // key of episodesBySeason is used instead, for example keys {2, 5} give 2.
                        // With neither, no season is chosen.
                        val firstSeason = details.seasons.firstOrNull()?.seasonNumber ?: details.episodesBySeason.keys.minOrNull()
                        // A season already chosen for this series in selectedSeasonNumMap is kept,
                        // so only a series without a choice gets the first season.
                        it.copy(
                            isLoadingSeriesDetails = false,
                            seriesDetailsMap = it.seriesDetailsMap + (seriesId to details),
                            selectedSeasonNumMap = if (firstSeason == null || seriesId in it.selectedSeasonNumMap) it.selectedSeasonNumMap
                            else it.selectedSeasonNumMap + (seriesId to firstSeason)
                        )
                    }
                    is SeriesDetailsResult.Error -> it.copy(isLoadingSeriesDetails = false, seriesDetailsErrorMessage = result.displayMessage)
                }
            }
        }
    }

    fun closeSeriesDetailsAndReturnToCatalog() {
        // Clears the episode selection, the notice and series playback, but keeps
        // selectedSeasonNumMap, so reopening the series shows the last chosen season.
        _uiState.update {
            it.copy(
                isViewingSeriesDetails = false,
                isPlayingSeriesEpisode = false,
                playingEpisode = null,
                selectedEpisodeId = null,
                episodeNoticeMessage = null,
                seriesDetailsErrorMessage = null
            )
        }
    }

    fun selectSeason(seriesId: String, seasonNum: Int) {
        // Seasons are stored per series id, so each series keeps its own choice while the list
        // stays selected.
        _uiState.update { it.copy(selectedSeasonNumMap = it.selectedSeasonNumMap + (seriesId to seasonNum)) }
    }

    fun selectEpisode(episodeId: String, title: String) {
        // The notice text is built from the title passed in, not looked up from the episode id.
        _uiState.update { it.copy(selectedEpisodeId = episodeId, episodeNoticeMessage = "Episódio selecionado: $title") }
    }

    fun startPlayingSeriesEpisode(episode: EpisodeItem) {
        // Setting selectedEpisodeId to the playing episode's id keeps the selection and the
        // playback on the same episode.
        _uiState.update { it.copy(selectedEpisodeId = episode.id, isPlayingSeriesEpisode = true, playingEpisode = episode) }
    }

    fun stopPlayingSeriesEpisode() {
        _uiState.update { it.copy(isPlayingSeriesEpisode = false, playingEpisode = null, isFullscreen = false) }
    }

    /** The episode's URL in the selected list, or "" when there is none. */
    suspend fun resolveSeriesStreamPlaybackUrl(episodeId: String, extension: String): String {
        // With no selected list, "" is returned without calling the repository; otherwise the
        // lookup runs on IO and a null URL becomes "".
        val listId = _uiState.value.selectedListId ?: return ""
        // The repository reads the stored activation status from identity.json.
        return withContext(Dispatchers.IO) { repository.getSeriesStreamPlaybackUrl(listId, episodeId, extension) }.orEmpty()
    }

    // ---------------------------------------------------------------- Progress

    /** Stores a playback position (completed forces completion), then rebuilds continue watching. */
    fun saveSessionProgress(session: PlaybackSessionIdentity, positionMs: Long, durationMs: Long, completed: Boolean, lastPlayedAt: Long) {
        scope.launch {
            // Every field of the session is passed through unchanged, together with the position,
            // duration, completed flag and timestamp.
            repository.saveContentProgress(
                session.listId, session.contentType, session.contentId, session.episodeId, positionMs, durationMs, completed, lastPlayedAt
            )
            // Runs only after saveContentProgress returns in this coroutine, so the rebuilt list
            // already includes this save.
            refreshContinueWatching()
        }
    }

    /**
     * Looks up the stored item by the session's progressKey on IO and returns the repository's
     * answer as it is, including null.
     */
    suspend fun getSessionProgress(session: PlaybackSessionIdentity): ContentProgressItem? =
        withContext(Dispatchers.IO) { repository.getContentProgress(session.progressKey) }

    // The selected list's unfinished progress, newest first, each joined with its loaded movie or series.
    private suspend fun refreshContinueWatching() {
        // With no selected list, nothing is read and the current continue-watching list stays as
        // it is.
        val listId = _uiState.value.selectedListId ?: return
        // Completed items are filtered out, so saving an item as completed removes it from the
        // list on this rebuild.
        val progress = withContext(Dispatchers.IO) { repository.getContentProgressForList(listId) }
            .filter { !it.completed }
            .sortedWith(ContinueWatchingUpdatedAtComparator())
        // mapNotNull skips progress whose movie or series is not loaded yet, so the list grows as
        // catalogs load; this is why the full-catalog loaders call this method after success.
        updateForList(listId) { state -> state.copy(continueWatchingList = progress.mapNotNull { state.continueWatchingItemFor(it) }) }
    }

    private fun ActivationUiState.continueWatchingItemFor(progress: ContentProgressItem): ContinueWatchingItem? =
        when (progress.contentType) {
            // Movies are searched in allVodStreams first, then in every loaded category; find
            // returns the first match, so a movie present in both comes from allVodStreams.
            ProgressContentType.VOD -> (allVodStreams + vodStreamsMap.values.flatten()).find { it.streamId == progress.contentId }
                ?.let { ContinueWatchingItem(progress, it.name, it.streamIcon, it.rating, it.containerExtension) }
            // Series match when seriesId equals contentId; unlike movies, the series item is built
            // without a container extension.
            ProgressContentType.SERIES -> (allSeriesStreams + seriesStreamsMap.values.flatten()).find { it.seriesId == progress.contentId }
                ?.let { ContinueWatchingItem(progress, it.name, it.cover, it.rating) }
        }
}
