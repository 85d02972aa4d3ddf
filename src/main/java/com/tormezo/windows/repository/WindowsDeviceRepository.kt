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
 * Every network and storage call is moved onto ioDispatcher. List-based calls only work after
 * checkDeviceStatusAndListsOnline has filled inMemoryLists.
 */
open class WindowsDeviceRepository(
    private val identityStorage: WindowsIdentityStorage = WindowsIdentityStorage(),
    private val apiClient: WindowsLcAdminApiClient = WindowsLcAdminApiClient(),
    private val progressStorage: WindowsContentProgressStorage = WindowsContentProgressStorage(),
    private val xtreamLiveClient: XtreamLiveClient = XtreamLiveClient(),
    private val xtreamEpgClient: XtreamEpgClient = XtreamEpgClient(),
    private val xtreamVodClient: XtreamVodClient = XtreamVodClient(),
    private val xtreamSeriesClient: XtreamSeriesClient = XtreamSeriesClient(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    // Lists assigned to this device, kept only for the current session.
    @Volatile
    internal var inMemoryLists: List<DeviceListModel> = emptyList()
        private set

    suspend fun getDeviceCredentials(): DeviceCredentials = withContext(ioDispatcher) {
        identityStorage.getOrInitializeCredentials()
    }

    /**
     * The steps run in order: credentials, then device status, then assigned lists. Each step can
     * end the check early with an error.
     */
    open suspend fun checkDeviceStatusAndListsOnline(): DeviceCheckResult = withContext(ioDispatcher) {
        val credentials = identityStorage.getOrInitializeCredentials()
        when (val status = apiClient.checkDeviceStatus(credentials.deviceId, credentials.macAddress)) {
            is WindowsLcAdminResponse.Error -> return@withContext DeviceCheckResult.Error(
                httpCode = status.httpCode,
                displayMessage = status.message,
                isNetworkOrTimeout = status.isNetworkOrTimeout,
            )

            is WindowsLcAdminResponse.Success -> {
                // The status is lowercased so the comparisons below ignore case. "purged" is
                // checked first so it never reaches the normalisation step.
                val statusValue = status.status.lowercase()
                // The server answered, but these outcomes are still reported as errors with
                // httpCode 200 and isNetworkOrTimeout false, so callers do not treat them as
                // transport failures.
                if (statusValue == "purged") return@withContext DeviceCheckResult.Error(
                    httpCode = 200,
                    displayMessage = "Device purged. Local restore requires reactivation.",
                    isNetworkOrTimeout = false,
                )
                // Any status other than expired, banned, active or purged blocks the check instead
                // of defaulting to a state.
                val normalizedStatus = when (statusValue) {
                    "expired", "banned" -> WindowsActivationStatus.EXPIRED
                    "active" -> when (status.activationStatus) {
                        // A server status of "active" still defers to activationStatus, so an
                        // active device with an EXPIRED activation is blocked like an expired one.
                        WindowsActivationStatus.EXPIRED -> WindowsActivationStatus.EXPIRED
                        WindowsActivationStatus.ACTIVE -> WindowsActivationStatus.ACTIVE
                    }
                    else -> return@withContext DeviceCheckResult.Error(
                        httpCode = 200,
                        displayMessage = "Invalid device status. Restore blocked.",
                        isNetworkOrTimeout = false,
                    )
                }
                // An expired or banned device clears the session lists and the saved primary id
                // before returning. After that, every list-based fetch below returns its 404
                // error.
                if (normalizedStatus == WindowsActivationStatus.EXPIRED) {
                    inMemoryLists = emptyList()
                    savePrimaryListId(null)
                    return@withContext DeviceCheckResult.Error(
                        httpCode = 200,
                        displayMessage = "Device is expired or banned. Subscription lists are blocked.",
                        isNetworkOrTimeout = false,
                    )
                }

                // Lists are requested only after the device status has passed. Expired, banned,
                // purged or unknown devices never fetch them.
                when (val listsResponse = apiClient.fetchAssignedSubscriptionLists(credentials)) {
                    is LcAdminFetchListsResult.Error -> DeviceCheckResult.Error(
                        httpCode = listsResponse.httpCode,
                        displayMessage = listsResponse.message,
                        isNetworkOrTimeout = listsResponse.isNetworkOrTimeout,
                    )

                    is LcAdminFetchListsResult.Success -> {
                        // The session lists are replaced wholesale. When the lists request fails,
                        // the previous lists stay in memory untouched.
                        inMemoryLists = listsResponse.lists
                        // The first list is saved as primary only when no primary id is stored
                        // yet. An id saved earlier is kept even if the new lists no longer contain
                        // it. An empty response stores null.
                        if (getPrimaryListId() == null) {
                            savePrimaryListId(listsResponse.lists.firstOrNull()?.serverId)
                        }
                        // Success always carries an empty lists field. Callers read the lists
                        // through getListSummaries or inMemoryLists. upstreamCode keeps the raw
                        // status string with its original case.
                        DeviceCheckResult.Success(
                            deviceId = credentials.deviceId,
                            activationStatus = status.activationStatus,
                            lists = emptyList(),
                            displayMessage = "Online check complete.",
                            upstreamCode = status.status,
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list until an online check succeeds, and again after the device is found
     * expired.
     */
    fun getListSummaries(): List<DeviceListSummary> {
        return inMemoryLists.map { it.toSummary() }
    }

    fun savePrimaryListId(listId: String?) {
        identityStorage.savePrimaryListId(listId)
    }

    fun getPrimaryListId(): String? {
        return identityStorage.getPrimaryListId()
    }

    suspend fun fetchLiveCategoriesForList(listId: String): LiveCategoriesResult = withContext(ioDispatcher) {
        // Lookup is by serverId against the current session only, and the first match wins if ids
        // repeat. The 404 is produced locally when no successful online check has loaded the list.
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext LiveCategoriesResult.Error(
                httpCode = 404,
                message = "Subscription list not found in current session.",
                isNetworkOrTimeout = false,
            )
        xtreamLiveClient.fetchLiveCategories(list)
    }

    suspend fun fetchLiveStreamsForCategory(
        listId: String,
        categoryId: String,
        categoryName: String,
    ): LiveStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext LiveStreamsResult.Error(
                httpCode = 404,
                message = "Subscription list not found in current session.",
                isNetworkOrTimeout = false,
            )
        xtreamLiveClient.fetchLiveStreamsForCategory(list, categoryId, categoryName)
    }

    suspend fun fetchAllLiveStreams(listId: String): LiveStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext LiveStreamsResult.Error(
                httpCode = 404,
                message = "Subscription list not found in current session.",
                isNetworkOrTimeout = false,
            )
        xtreamLiveClient.fetchAllLiveStreams(list)
    }

    suspend fun getLiveStreamPlaybackUrl(
        listId: String,
        streamId: String,
        extension: String,
    ): String = withContext(ioDispatcher) {
        // A missing list yields an empty URL rather than an error, so callers must check for ""
        // before playback.
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext ""
        xtreamLiveClient.buildPlaybackUrl(list, streamId, extension)
    }

    suspend fun fetchShortEpgForChannel(
        listId: String,
        streamId: String,
    ): ShortEpgFetchResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext ShortEpgFetchResult.Error(
                httpCode = 404,
                message = "Subscription list not found in current session.",
                isNetworkOrTimeout = false,
            )
        xtreamEpgClient.fetchShortEpgForStream(list, streamId)
    }

    suspend fun fetchVodCategoriesForList(listId: String): VodCategoriesResult = withContext(ioDispatcher) {
        // These positional arguments are httpCode, message and isNetworkOrTimeout, the same as the
        // named ones in the live methods.
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext VodCategoriesResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamVodClient.fetchVodCategories(list)
    }

    suspend fun fetchVodStreamsForCategory(
        listId: String,
        categoryId: String,
        categoryName: String,
    ): VodStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext VodStreamsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamVodClient.fetchVodStreamsForCategory(list, categoryId, categoryName)
    }

    suspend fun fetchAllVodStreams(listId: String): VodStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext VodStreamsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamVodClient.fetchAllVodStreams(list)
    }

    suspend fun fetchVodDetailsForMovie(
        listId: String,
        vodId: String,
    ): VodDetailsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext VodDetailsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamVodClient.fetchVodDetailsForMovie(list, vodId)
    }

    /**
     * VOD defaults to "mp4". Callers may pass null explicitly.
     */
    suspend fun getVodStreamPlaybackUrl(
        listId: String,
        streamId: String,
        extension: String? = "mp4",
    ): String = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext ""
        xtreamVodClient.buildPlaybackUrl(list, streamId, extension)
    }

    suspend fun fetchSeriesCategoriesForList(listId: String): SeriesCategoriesResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext SeriesCategoriesResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamSeriesClient.fetchSeriesCategories(list)
    }

    suspend fun fetchSeriesForCategory(
        listId: String,
        categoryId: String,
        categoryName: String,
    ): SeriesStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext SeriesStreamsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamSeriesClient.fetchSeriesForCategory(list, categoryId, categoryName)
    }

    suspend fun fetchAllSeries(listId: String): SeriesStreamsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext SeriesStreamsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamSeriesClient.fetchAllSeries(list)
    }

    suspend fun fetchSeriesDetailsForSeries(
        listId: String,
        seriesId: String,
    ): SeriesDetailsResult = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext SeriesDetailsResult.Error(
                404,
                "Subscription list not found in current session.",
                false,
            )
        xtreamSeriesClient.fetchSeriesDetailsForSeries(list, seriesId)
    }

    /**
     * Episodes default to "mkv". Callers may pass null explicitly.
     */
    suspend fun getSeriesStreamPlaybackUrl(
        listId: String,
        episodeId: String,
        extension: String? = "mkv",
    ): String = withContext(ioDispatcher) {
        val list = inMemoryLists.firstOrNull { it.serverId == listId }
            ?: return@withContext ""
        // The episode id is passed as the stream id, and isSeriesContent marks the URL as series
        // content.
        xtreamSeriesClient.buildPlaybackUrl(
            list = list,
            streamId = episodeId,
            extension = extension,
            isSeriesContent = true,
        )
    }

    /**
     * The default updatedAt is read at each call, not once.
     */
    suspend fun saveContentProgress(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        positionMs: Long,
        durationMs: Long,
        forceCompleted: Boolean = false,
        updatedAt: Long = System.currentTimeMillis(),
    ): ContentProgressItem = withContext(ioDispatcher) {
        // Negative values are clamped, so a position of -500 is stored as 0. A duration of 0 is
        // accepted as is.
        val progress = ContentProgressItem(
            listId = listId,
            contentType = contentType,
            contentId = contentId,
            episodeId = episodeId,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            forceCompleted = forceCompleted,
            updatedAt = updatedAt,
        )
        progressStorage.saveContentProgress(progress)
    }

    suspend fun getContentProgress(progressKey: String): ContentProgressItem? = withContext(ioDispatcher) {
        progressStorage.getContentProgress(progressKey)
    }

    open suspend fun getContentProgressForList(listId: String): List<ContentProgressItem> = withContext(ioDispatcher) {
        progressStorage.getContentProgressForList(listId)
    }

    suspend fun getSeriesProgress(listId: String, seriesId: String): List<ContentProgressItem> = withContext(ioDispatcher) {
        progressStorage.getSeriesProgress(listId, seriesId)
    }

    suspend fun markContentCompleted(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        completed: Boolean,
    ): ContentProgressItem = withContext(ioDispatcher) {
        // The storage call names the content type parameter "type".
        progressStorage.markContentCompleted(
            listId = listId,
            contentId = contentId,
            episodeId = episodeId,
            type = contentType,
            completed = completed,
        )
    }

    /**
     * The Success status is the lowercased activation enum name, such as "active" or "expired",
     * not the raw upstream status. httpCode is always 200 here.
     */
    suspend fun checkDeviceStatusOnline(): WindowsLcAdminResponse {
        return withContext(ioDispatcher) {
            // This runs the full check, so it also refreshes the session lists and may seed or
            // clear the primary list id.
            when (val result = checkDeviceStatusAndListsOnline()) {
                is DeviceCheckResult.Error -> WindowsLcAdminResponse.Error(
                    httpCode = result.httpCode,
                    message = result.displayMessage,
                    isNetworkOrTimeout = result.isNetworkOrTimeout,
                )
                is DeviceCheckResult.Success -> WindowsLcAdminResponse.Success(
                    httpCode = 200,
                    status = result.activationStatus.name.lowercase(),
                    activationStatus = result.activationStatus,
                    message = result.displayMessage,
                )
            }
        }
    }
}
