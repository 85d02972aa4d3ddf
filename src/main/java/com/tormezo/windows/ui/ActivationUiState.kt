/*
 * Holds, as one immutable value, everything the UI layer reads: the device credentials and lists,
 * the current navigation section, and three parallel catalog blocks for live channels, VOD movies
 * and series. Each block repeats one pattern: a category list with its own loading flag and error
 * text, per-category results keyed by category id, a set of ids still loading and a map of error
 * text per id, a search query, and a full list guarded by loaded, loading and error fields. The
 * fields after the series block cover fullscreen playback, continue-watching, local and online
 * checks, refresh notices, and storage, network and list errors.
 */
package com.tormezo.windows.ui

import com.tormezo.windows.model.ContinueWatchingItem
import com.tormezo.windows.model.DeviceCredentials
import com.tormezo.windows.model.DeviceListSummary
import com.tormezo.windows.model.EpisodeItem
import com.tormezo.windows.model.LiveStreamChannelSummary
import com.tormezo.windows.model.SeriesDetails
import com.tormezo.windows.model.SeriesItem
import com.tormezo.windows.model.ShortEpgState
import com.tormezo.windows.model.VodDetails
import com.tormezo.windows.model.VodMovie
import com.tormezo.windows.model.XtreamCategorySummary

/**
 * Every property is a val with a default, so ActivationUiState() is a blank starting state: no
 * credentials, empty collections, false flags, the HOME section, empty search strings and
 * refreshNoticeId 0L. Each change is made through copy(), which returns a new instance and leaves
 * the old one as it was. As a data class, equality is structural over all fields, so two states
 * are equal only when every list, map and set holds equal content. Null ids and messages mean
 * nothing is selected or no error is present. Nothing here stops one category id from being in
 * both the loading set and the error map of the same block.
 */
data class ActivationUiState(
    val credentials: DeviceCredentials? = null,
    val listSummaries: List<DeviceListSummary> = emptyList(),
    val selectedListId: String? = null,
    val primaryListId: String? = null,
    val isHomeActive: Boolean = false,
    val currentNavSection: AppNavSection = AppNavSection.HOME,
    val liveCategories: List<XtreamCategorySummary> = emptyList(),
    val selectedLiveCategoryId: String? = null,
    val isLoadingLiveCategories: Boolean = false,
    val liveCategoriesErrorMessage: String? = null,
    val liveStreamsMap: Map<String, List<LiveStreamChannelSummary>> = emptyMap(),
    val loadingStreamCategoryIds: Set<String> = emptySet(),
    val liveStreamsErrorMap: Map<String, String> = emptyMap(),
    val selectedStreamId: String? = null,
    val channelSearchQuery: String = "",
    val allLiveStreams: List<LiveStreamChannelSummary> = emptyList(),
    val hasLoadedAllLiveStreams: Boolean = false,
    val isLoadingAllLiveStreams: Boolean = false,
    val allLiveStreamsErrorMessage: String? = null,
    val channelEpgStates: Map<String, ShortEpgState> = emptyMap(),
    
    // VOD States
    val vodCategories: List<XtreamCategorySummary> = emptyList(),
    val selectedVodCategoryId: String? = null,
    val isLoadingVodCategories: Boolean = false,
    val vodCategoriesErrorMessage: String? = null,
    val vodStreamsMap: Map<String, List<VodMovie>> = emptyMap(),
    val loadingVodCategoryIds: Set<String> = emptySet(),
    val vodStreamsErrorMap: Map<String, String> = emptyMap(),
    val selectedVodStreamId: String? = null,
    val vodSearchQuery: String = "",
    val allVodStreams: List<VodMovie> = emptyList(),
    val hasLoadedAllVodStreams: Boolean = false,
    val isLoadingAllVodStreams: Boolean = false,
    val allVodStreamsErrorMessage: String? = null,
    val vodDetailsMap: Map<String, VodDetails> = emptyMap(),
    val isViewingVodDetails: Boolean = false,
    val isLoadingVodDetails: Boolean = false,
    val vodDetailsErrorMessage: String? = null,
    val isPlayingVodMovie: Boolean = false,

    // Series States
    val seriesCategories: List<XtreamCategorySummary> = emptyList(),
    val selectedSeriesCategoryId: String? = null,
    val isLoadingSeriesCategories: Boolean = false,
    val seriesCategoriesErrorMessage: String? = null,
    val seriesStreamsMap: Map<String, List<SeriesItem>> = emptyMap(),
    val loadingSeriesCategoryIds: Set<String> = emptySet(),
    val seriesStreamsErrorMap: Map<String, String> = emptyMap(),
    val selectedSeriesId: String? = null,
    val seriesSearchQuery: String = "",
    val allSeriesStreams: List<SeriesItem> = emptyList(),
    val hasLoadedAllSeriesStreams: Boolean = false,
    val isLoadingAllSeriesStreams: Boolean = false,
    val allSeriesStreamsErrorMessage: String? = null,
    val seriesDetailsMap: Map<String, SeriesDetails> = emptyMap(),
    val selectedSeasonNumMap: Map<String, Int> = emptyMap(),
    val selectedEpisodeId: String? = null,
    val isViewingSeriesDetails: Boolean = false,
    val isLoadingSeriesDetails: Boolean = false,
    val seriesDetailsErrorMessage: String? = null,
    val episodeNoticeMessage: String? = null,
    val isPlayingSeriesEpisode: Boolean = false,
    val playingEpisode: EpisodeItem? = null,

    val isFullscreen: Boolean = false,
    val continueWatchingList: List<ContinueWatchingItem> = emptyList(),
    val isLoadingLocal: Boolean = false,
    val isCheckingOnline: Boolean = false,
    val isOnlineConfirmed: Boolean = false,
    val isRefreshInProgress: Boolean = false,
    val refreshNoticeMessage: String? = null,
    val refreshNoticeId: Long = 0L,
    val isRefreshNoticeOpen: Boolean = false,
    val storageErrorMessage: String? = null,
    val networkErrorMessage: String? = null,
    val listErrorMessage: String? = null
)
