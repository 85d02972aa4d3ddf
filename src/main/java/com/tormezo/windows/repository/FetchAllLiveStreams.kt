/*
 * Fetches the full live-stream catalogue for one list id, but only if that list is present and
 * ACTIVE in the repository's in-memory lists and has non-blank dns, username and password. The
 * checks run in a fixed order before the network call. The cache is read again after the call, so
 * a list removed from memory while the request was running turns the result into an AuthError.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.LiveStreamsResult

/**
 * Use case interno fail-closed para extrair o catálogo completo de canais ao vivo da lista ativa.
 */
class FetchAllLiveStreams(
    private val listId: String,
    private val repository: WindowsDeviceRepository
    ) {
    /**
     * Fails closed: every rejection returns AuthError with categoryId "ALL" instead of calling the
     * server.
     */
    operator fun invoke(): LiveStreamsResult {
    if (listId.isBlank()) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Identificador de lista não fornecido",
            categoryId = "ALL"
        )
    }

    // The cache lookup acts as the authorization, so a list missing from inMemoryLists, for
    // example after a failed or non-ACTIVE status check emptied it, is rejected.
    val targetList = repository.inMemoryLists.find { it.id == listId }
        ?: return LiveStreamsResult.AuthError(
            displayMessage = "Lista selecionada não encontrada ou não autorizada",
            categoryId = "ALL"
        )

    if (targetList.status != ListStatus.ACTIVE) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Lista selecionada não está ativa",
            categoryId = "ALL"
        )
    }

    if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Credenciais da lista incompletas",
            categoryId = "ALL"
        )
    }

    val fetchResult = repository.xtreamLiveClient.fetchAllLiveStreams(
        dns = targetList.dns,
        username = targetList.username,
        password = targetList.password
    )

    // This reads inMemoryLists again instead of reusing targetList, because the cache may have
    // been replaced while the fetch was running.
    val stillAuthorized = repository.inMemoryLists.any {
        it.id == listId && it.status == ListStatus.ACTIVE
    }
    if (!stillAuthorized) {
        return LiveStreamsResult.AuthError(
            displayMessage = "Autorização da lista foi revogada durante a consulta",
            categoryId = "ALL"
        )
    }

    return fetchResult
    }

}
