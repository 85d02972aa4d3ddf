/*
 * Gives callers one suspend-based entry point to device identity, the admin server's device check,
 * Xtream live, VOD and series data, and saved playback progress. Each suspend method switches to
 * ioDispatcher and then hands off to storage, a client, or a helper object that receives this
 * repository, so the helper can reach the internal clients and storage. The online check fills
 * inMemoryLists, which starts empty, and the list summaries are read from that session copy.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.identity.WindowsContentProgressStorage
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.DeviceCredentials
import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.model.DeviceListSummary
import com.tormezo.windows.model.LiveCategoriesResult
import com.tormezo.windows.model.LiveStreamsResult
import com.tormezo.windows.model.ProgressContentType
import com.tormezo.windows.model.SeriesCategoriesResult
import com.tormezo.windows.model.SeriesDetailsResult
import com.tormezo.windows.model.SeriesStreamsResult
import com.tormezo.windows.model.ShortEpgFetchResult
import com.tormezo.windows.model.VodCategoriesResult
import com.tormezo.windows.model.VodDetailsResult
import com.tormezo.windows.model.VodStreamsResult
import com.tormezo.windows.model.toSummary
import com.tormezo.windows.network.WindowsLcAdminApiClient
import com.tormezo.windows.network.WindowsLcAdminResponse
import com.tormezo.windows.network.XtreamEpgClient
import com.tormezo.windows.network.XtreamLiveClient
import com.tormezo.windows.network.XtreamSeriesClient
import com.tormezo.windows.network.XtreamVodClient

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every dependency has a default, so the no-argument constructor builds the real storage and
 * clients; passing others replaces them, and ioDispatcher decides where all the suspend work below
 * runs.
 */
open class WindowsDeviceRepository(
    internal val identityStorage: WindowsIdentityStorage = WindowsIdentityStorage(),
    internal val apiClient: WindowsLcAdminApiClient = WindowsLcAdminApiClient(),
    internal val progressStorage: WindowsContentProgressStorage = WindowsContentProgressStorage(),
    internal val xtreamLiveClient: XtreamLiveClient = XtreamLiveClient(),
    internal val xtreamEpgClient: XtreamEpgClient = XtreamEpgClient(),
    internal val xtreamVodClient: XtreamVodClient = XtreamVodClient(),
    internal val xtreamSeriesClient: XtreamSeriesClient = XtreamSeriesClient(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    // Lists assigned to this device, kept only for the current session.
    @Volatile
    internal var inMemoryLists: List<DeviceListModel> = emptyList()

    /**
     * The storage call is moved onto ioDispatcher so it does not run on the caller's thread.
     */
    suspend fun getDeviceCredentials(): DeviceCredentials = withContext(ioDispatcher) {
        identityStorage.getOrInitializeCredentials()
    }

    /**
     * Runs the online check through [CheckDeviceStatusAndListsOnline]: device status first, then
     * the assigned lists, which replace inMemoryLists.
     */
    open suspend fun checkDeviceStatusAndListsOnline(): DeviceCheckResult = withContext(ioDispatcher) {
        // A new helper is built on each call with this repository, so it works directly on the
        // internal clients and on inMemoryLists.
        CheckDeviceStatusAndListsOnline(this@WindowsDeviceRepository)()
    }

    /**
     * This method does not suspend and reads the volatile field once. It returns an empty list
     * until a check has filled inMemoryLists, and it sees either the old list or the new one,
     * never a mix.
     */
    fun getListSummaries(): List<DeviceListSummary> {
        return inMemoryLists.map { it.toSummary() }
    }

    /**
     * Unlike the suspend methods, the primary list id is saved and read on the caller's thread.
     */
    fun savePrimaryListId(listId: String?) {
        identityStorage.savePrimaryListId(listId)
    }

    fun getPrimaryListId(): String? {
        return identityStorage.getPrimaryListId()
    }

    suspend fun fetchAllLiveStreams(listId: String): LiveStreamsResult = withContext(ioDispatcher) {
        FetchAllLiveStreams(listId, this@WindowsDeviceRepository)()
    }

    suspend fun getVodStreamPlaybackUrl(
        listId: String,
        streamId: String,
        extension: String? = "mp4",
    ): String = withContext(ioDispatcher) {
        // A null extension falls back to "mp4" just like the default, so a call with ("a", "42",
        // null) looks up stream 42 as mp4. A URL that is not found comes back as "" rather than
        // null, so callers must check for an empty string.
        findVodStreamPlaybackUrl(listId, streamId, extension ?: "mp4").orEmpty()
    }

    suspend fun fetchAllSeries(listId: String): SeriesStreamsResult = withContext(ioDispatcher) {
        FetchAllSeries(listId, this@WindowsDeviceRepository)()
    }

    suspend fun saveContentProgress(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        positionMs: Long,
        durationMs: Long,
        forceCompleted: Boolean = false,
        updatedAt: Long = System.currentTimeMillis(),
    ): ContentProgressItem? = withContext(ioDispatcher) {
        // The helper takes contentId before contentType, which is the reverse of this method's
        // parameter order. updatedAt is read from the clock when the call is made, unless the
        // caller passes it.
        runSaveContentProgress(listId, contentId, contentType, episodeId, positionMs, durationMs, forceCompleted, updatedAt)
    }

    suspend fun markContentCompleted(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        completed: Boolean,
    ): ContentProgressItem? = withContext(ioDispatcher) {
        // As with saving, contentId comes before contentType here.
        runMarkContentCompleted(listId, contentId, contentType, episodeId, completed)
    }

    suspend fun checkDeviceStatusOnline(): WindowsLcAdminResponse {
        // Network or timeout errors report isServerReachable as false. Success always reports
        // httpCode 200, and rawStatus is the enum name in lowercase, so a name like ACTIVE gives
        // "active".
        return withContext(ioDispatcher) {
            // This runs the full check, so it also refreshes the session lists.
            when (val result = checkDeviceStatusAndListsOnline()) {
                is DeviceCheckResult.Error -> WindowsLcAdminResponse.Error(
                    httpCode = result.httpCode,
                    userMessage = result.displayMessage,
                    isServerReachable = !result.isNetworkOrTimeout,
                    cause = null,
                )
                is DeviceCheckResult.Success -> WindowsLcAdminResponse.Success(
                    httpCode = 200,
                    rawStatus = result.activationStatus.name.lowercase(),
                    activationStatus = result.activationStatus,
                    displayMessage = result.displayMessage,
                )
            }
        }
    }
}
