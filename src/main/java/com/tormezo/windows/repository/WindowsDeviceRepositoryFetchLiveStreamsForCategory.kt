/*
 * Fetches the live streams of one category of a stored list, passing categoryId and categoryName
 * straight to xtreamLiveClient. The list is checked before the call (non-blank id, present in
 * inMemoryLists, ACTIVE, non-blank dns, username and password) and checked again after it. Every
 * AuthError echoes the caller's categoryId, so each failure stays tied to the requested category
 * even when it was the list check that failed.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.LiveStreamsResult

/**
 * Orquestra fetchLiveStreamsForCategory para a lista selecionada.
 */
internal fun WindowsDeviceRepository.fetchLiveStreamsForCategory(
    listId: String,
    categoryId: String,
    categoryName: String
): LiveStreamsResult {
    // Only listId is validated. A blank categoryId or categoryName is not rejected here and
    // reaches the client as given.
    if (listId.isBlank()) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Identificador de lista não fornecido",
            categoryId = categoryId
        )
    }
    val targetList = inMemoryLists.firstOrNull { it.id == listId }
        ?: return LiveStreamsResult.AuthError(
            displayMessage = "Lista selecionada não encontrada ou não autorizada",
            categoryId = categoryId
        )
    if (targetList.status != ListStatus.ACTIVE) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Lista selecionada não está ativa",
            categoryId = categoryId
        )
    }
    if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Credenciais da lista incompletas",
            categoryId = categoryId
        )
    }

    val result = xtreamLiveClient.fetchLiveStreamsForCategory(
        dns = targetList.dns,
        username = targetList.username,
        password = targetList.password,
        categoryId = categoryId,
        categoryName = categoryName
    )

    // Revalida autorização pós-request
    val stillAuthorized = inMemoryLists.any { it.id == listId && it.status == ListStatus.ACTIVE }
    if (!stillAuthorized) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Autorização da lista foi revogada durante a consulta",
            categoryId = categoryId
        )
    }

    return result
}
