/*
 * Loads the series of one category for a list in inMemoryLists on Dispatchers.IO and delegates the
 * request to xtreamSeriesClient. Every refusal is a SeriesStreamsResult.AuthError that carries
 * categoryId, so callers can tell which category failed. The lookup and the status check are done
 * separately. As a result, a missing id, an unknown list, an inactive list and incomplete
 * credentials each get their own message.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.SeriesStreamsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Consulta as séries de uma categoria; usa listId para localizar DNS/usuário/senha apenas em memória. */
suspend fun WindowsDeviceRepository.fetchSeriesForCategory(
    listId: String,
    categoryId: String,
    categoryName: String
): SeriesStreamsResult = withContext(Dispatchers.IO) {
    if (listId.isBlank()) {
        return@withContext SeriesStreamsResult.AuthError(
            displayMessage = "Identificador de lista não fornecido",
            categoryId = categoryId
        )
    }

    // Matching on id alone lets an existing but inactive list reach the separate "not active"
    // message below.
    val sourceList = inMemoryLists
        .firstOrNull { it.id == listId }
        ?: return@withContext SeriesStreamsResult.AuthError(
            displayMessage = "Lista selecionada não encontrada ou não autorizada",
            categoryId = categoryId
        )

    if (sourceList.status != ListStatus.ACTIVE) {
        return@withContext SeriesStreamsResult.AuthError(
            displayMessage = "Lista selecionada não está ativa",
            categoryId = categoryId
        )
    }

    val dns = sourceList.dns
    val username = sourceList.username
    val password = sourceList.password
    if (dns.isBlank() || username.isBlank() || password.isBlank()) {
        return@withContext SeriesStreamsResult.AuthError(
            displayMessage = "Credenciais da lista incompletas",
            categoryId = categoryId
        )
    }

    // categoryId and categoryName go straight to the client; neither is checked for blankness
    // here.
    val fetchResult = xtreamSeriesClient.fetchSeriesForCategory(
        dns = dns,
        username = username,
        password = password,
        categoryId = categoryId,
        categoryName = categoryName
    )
    // Revalida autorização após a consulta.
    val isSourceListStillAuthorized = inMemoryLists.any {
        it.id == listId && it.status == ListStatus.ACTIVE
    }
    // After the request, the list only needs to still exist with this id and be ACTIVE. If it was
    // removed or deactivated in the meantime, the fetched data is replaced by an AuthError.
    if (!isSourceListStillAuthorized) {
        return@withContext SeriesStreamsResult.AuthError(
            displayMessage = "Autorização da lista foi revogada durante a consulta",
            categoryId = categoryId
        )
    }
    fetchResult
}
