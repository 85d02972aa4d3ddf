package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.VodStreamsResult

/**
 * Fetches VOD streams for a category from the Xtream API.
 *
 * Resolves the list identity before attempting the fetch.
 * No premature HTTP call without valid list identity.
 */
suspend fun WindowsDeviceRepository.fetchVodStreamsForCategory(
    listId: String,
    categoryId: String,
    categoryName: String
): VodStreamsResult {
    // A blank id is rejected before any list lookup, and every check below is reported as an
    // AuthError tagged with the category id.
    if (listId.isBlank()) {
        return VodStreamsResult.AuthError("Identificador de lista não fornecido", categoryId)
    }

    // Only lists already held in memory can be fetched, so an unknown id never reaches the
    // network.
    val list = inMemoryLists.find { it.id == listId }
        ?: return VodStreamsResult.AuthError("Lista selecionada não encontrada ou não autorizada", categoryId)

    if (list.status != ListStatus.ACTIVE) {
        return VodStreamsResult.AuthError("Lista selecionada não está ativa", categoryId)
    }

    if (list.dns.isBlank() || list.username.isBlank() || list.password.isBlank()) {
        return VodStreamsResult.AuthError("Credenciais da lista incompletas", categoryId)
    }

    // The HTTP call is made only after all identity and credential checks above have passed.
    val result = xtreamVodClient.fetchVodStreamsForCategory(
        list.dns, list.username, list.password, categoryId, categoryName
    )

    // The list may have been revoked while the request was in flight.
    val listStillAuthorized = inMemoryLists.any { it.id == listId && it.status == ListStatus.ACTIVE }
    // The fetched result is discarded, even when it succeeded, if the list was removed or
    // deactivated meanwhile.
    if (!listStillAuthorized) {
        return VodStreamsResult.AuthError("Autorização da lista foi revogada durante a consulta", categoryId)
    }

    return result
}
