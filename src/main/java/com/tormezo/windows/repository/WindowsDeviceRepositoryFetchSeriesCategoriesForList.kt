/*
 * Guards the series category fetch with the same pre-checks as the other list fetches. It returns
 * a message-only AuthError for a blank or unknown id, a non-ACTIVE list or incomplete credentials.
 * xtreamSeriesClient is called only after all checks pass, and its result is returned only if
 * inMemoryLists still holds an ACTIVE entry with that id once the call returns.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.SeriesCategoriesResult

/**
 * Orquestra fetchSeriesCategories para a lista selecionada.
 */
internal fun WindowsDeviceRepository.fetchSeriesCategoriesForList(listId: String): SeriesCategoriesResult {
    if (listId.isBlank()) {
        return SeriesCategoriesResult.AuthError("Identificador de lista não fornecido")
    }
    val targetList = inMemoryLists.firstOrNull { it.id == listId }
        ?: return SeriesCategoriesResult.AuthError("Lista selecionada não encontrada ou não autorizada")
    if (targetList.status != ListStatus.ACTIVE) {
        return SeriesCategoriesResult.AuthError("Lista selecionada não está ativa")
    }
    if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
        return SeriesCategoriesResult.AuthError("Credenciais da lista incompletas")
    }

    val result = xtreamSeriesClient.fetchSeriesCategories(
        dns = targetList.dns,
        username = targetList.username,
        password = targetList.password
    )

    // Revalida autorização pós-request
    val stillAuthorized = inMemoryLists.any { it.id == listId && it.status == ListStatus.ACTIVE }
    // For example, if the list is set inactive while the request runs, the categories it returned
    // are discarded here and the caller gets this error instead.
    if (!stillAuthorized) {
        return SeriesCategoriesResult.AuthError("Autorização da lista foi revogada durante a consulta")
    }

    return result
}
