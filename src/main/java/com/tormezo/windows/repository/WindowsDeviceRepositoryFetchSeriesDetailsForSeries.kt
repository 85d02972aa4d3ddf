/*
 * Fetches one series' details on Dispatchers.IO by finding an active list in inMemoryLists and
 * sending its DNS, username and password to xtreamSeriesClient. Every refusal comes back as a
 * SeriesDetailsResult.Error value, not an exception. After the client returns, the list is looked
 * up again. The fetched result is passed on only if the same list is still active with identical
 * credentials.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.SeriesDetailsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Busca detalhes completos de uma série pelo identificador da lista e pelo seriesId. */
suspend fun WindowsDeviceRepository.fetchSeriesDetailsForSeries(
    listId: String,
    seriesId: String
): SeriesDetailsResult = withContext(Dispatchers.IO) {
    // Whitespace-only ids also count as blank, so " " is rejected before any lookup.
    if (listId.isBlank() || seriesId.isBlank()) {
        return@withContext SeriesDetailsResult.Error("Identificador de lista ou série não fornecido")
    }

    val sourceList = inMemoryLists
        .firstOrNull { it.id == listId && it.status == ListStatus.ACTIVE }
        ?: return@withContext SeriesDetailsResult.Error("Lista selecionada não encontrada ou não autorizada")

    val dns = sourceList.dns
    val username = sourceList.username
    val password = sourceList.password
    // A single blank credential is enough to refuse the call without contacting the server.
    if (dns.isBlank() || username.isBlank() || password.isBlank()) {
        return@withContext SeriesDetailsResult.Error("Credenciais da lista incompletas")
    }

    val fetchResult = xtreamSeriesClient.fetchSeriesDetails(
        dns = dns,
        username = username,
        password = password,
        seriesId = seriesId
    )
    // Revalida autorização após consulta para garantir que a lista não foi excluída/expirada em paralelo.
    val sourceListAfterFetch = inMemoryLists.firstOrNull { it.id == listId && it.status == ListStatus.ACTIVE }
    // Each credential is compared, not only the status. A list whose password was edited during
    // the request also discards the result fetched with the old one.
    if (
        sourceListAfterFetch == null ||
        sourceListAfterFetch.dns != dns ||
        sourceListAfterFetch.username != username ||
        sourceListAfterFetch.password != password
    ) {
        return@withContext SeriesDetailsResult.Error("Autorização da lista foi revogada durante a consulta")
    }
    fetchResult
}
