/*
 * Guards a VOD catalogue fetch for one stored list. The id must be non-blank, must match an entry
 * in inMemoryLists, and that entry must be ACTIVE with dns, username and password all present;
 * otherwise an AuthError is returned before any client call. Only then are the credentials passed
 * to xtreamVodClient, and its result is returned only if the list is still present and ACTIVE
 * afterwards. Every error here uses categoryId "ALL", as no single category is requested.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.VodStreamsResult

/**
 * Orquestra fetchAllVodStreams para a lista selecionada.
 */
internal fun WindowsDeviceRepository.fetchAllVodStreams(listId: String): VodStreamsResult {
    if (listId.isBlank()) {
        return VodStreamsResult.AuthError("Identificador de lista não fornecido", categoryId = "ALL")
    }
    // firstOrNull takes the first match, so with duplicate ids only the earliest entry's status
    // and credentials are checked and used.
    val targetList = inMemoryLists.firstOrNull { it.id == listId }
        ?: return VodStreamsResult.AuthError(
            displayMessage = "Lista selecionada não encontrada ou não autorizada",
            categoryId = "ALL"
        )
    if (targetList.status != ListStatus.ACTIVE) {
        return VodStreamsResult.AuthError(
            displayMessage = "Lista selecionada não está ativa",
            categoryId = "ALL"
        )
    }
    if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
        return VodStreamsResult.AuthError(
            displayMessage = "Credenciais da lista incompletas",
            categoryId = "ALL"
        )
    }

    val result = xtreamVodClient.fetchAllVodStreams(
        dns = targetList.dns,
        username = targetList.username,
        password = targetList.password
    )

    // Revalida autorização pós-request
    val stillAuthorized = inMemoryLists.any { it.id == listId && it.status == ListStatus.ACTIVE }
    // The check reads inMemoryLists again by id rather than reusing targetList, so a removal or
    // status change made during the call yields AuthError and the fetched result is dropped.
    if (!stillAuthorized) {
        return VodStreamsResult.AuthError(
            displayMessage = "Autorização da lista foi revogada durante a consulta",
            categoryId = "ALL"
        )
    }

    return result
}
