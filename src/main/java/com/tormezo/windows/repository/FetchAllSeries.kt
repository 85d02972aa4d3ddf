/*
 * Fetches every series for one list id, with the same checks as the live-stream fetch: the list
 * must be in the repository's in-memory lists, be ACTIVE, and have non-blank dns, username and
 * password before xtreamSeriesClient is called. After the call the cache is checked again. If the
 * list has disappeared or is no longer ACTIVE, the fetched data is dropped and an AuthError is
 * returned instead.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.SeriesStreamsResult

/**
 * Use case interno fail-closed para obter a lista completa de séries da lista ativa autorizada.
 */
class FetchAllSeries(
    private val listId: String,
    private val repository: WindowsDeviceRepository
    ) {
    /**
     * Same fail-closed rules as the live stream fetch. Every rejection returns AuthError with
     * categoryId "ALL".
     */
    operator fun invoke(): SeriesStreamsResult {
        if (listId.isBlank()) {
            return SeriesStreamsResult.AuthError(
                displayMessage = "Identificador de lista não fornecido",
                categoryId = "ALL"
            )
        }

        // Only lists kept by the last successful status check are found here, and an empty cache
        // rejects any id.
        val targetList = repository.inMemoryLists.find { it.id == listId }
            ?: return SeriesStreamsResult.AuthError(
                displayMessage = "Lista selecionada não encontrada ou não autorizada",
                categoryId = "ALL"
            )

        if (targetList.status != ListStatus.ACTIVE) {
            return SeriesStreamsResult.AuthError(
                displayMessage = "Lista selecionada não está ativa",
                categoryId = "ALL"
            )
        }

        if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
            return SeriesStreamsResult.AuthError(
                displayMessage = "Credenciais da lista incompletas",
                categoryId = "ALL"
            )
        }

        val fetchResult = repository.xtreamSeriesClient.fetchAllSeries(
            dns = targetList.dns,
            username = targetList.username,
            password = targetList.password
        )

        // Checking the id against the current cache catches a status check that emptied or
        // replaced inMemoryLists during the fetch, so fetchResult is returned only when the list
        // is still present and ACTIVE.
        val stillAuthorized = repository.inMemoryLists.any {
            it.id == listId && it.status == ListStatus.ACTIVE
        }
        if (!stillAuthorized) {
            return SeriesStreamsResult.AuthError(
                displayMessage = "Autorização da lista foi revogada durante a consulta",
                categoryId = "ALL"
            )
        }

        return fetchResult
    }
}
