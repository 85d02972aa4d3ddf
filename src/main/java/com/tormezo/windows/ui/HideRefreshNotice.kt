package com.tormezo.windows.ui

import kotlinx.coroutines.delay

// Hides the refresh notice after a pause, unless a newer notice has replaced it meanwhile.
internal suspend fun ActivationViewModel.hideRefreshNotice(noticeId: Long, finalMessage: String) {
    delay(4_000)
    // Both id and message must still match, so a newer notice stays open.
    if (_uiState.value.refreshNoticeId == noticeId &&
        _uiState.value.refreshNoticeMessage == finalMessage
    ) {
        _uiState.value = _uiState.value.copy(
            isRefreshNoticeOpen = false,
            refreshNoticeMessage = null
        )
    }
}
