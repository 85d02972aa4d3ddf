/*
 * Fetches one movie's details by listId and vodId on Dispatchers.IO. Blank ids, a missing or
 * inactive list, and a blank DNS, username or password each return VodDetailsResult.Error.
 * Otherwise the xtreamVodClient result is returned unchanged.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.VodDetailsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Busca detalhes completos de um filme pelo identificador da lista e pelo vodId. */
suspend fun WindowsDeviceRepository.fetchVodDetailsForMovie(
    listId: String,
    vodId: String
): VodDetailsResult = withContext(Dispatchers.IO) {
    if (listId.isBlank() || vodId.isBlank()) {
        return@withContext VodDetailsResult.Error("Identificador de lista ou filme não fornecido")
    }

    // Id and ACTIVE status are matched in one predicate, so a missing list and an inactive one
    // produce the same message.
    val sourceList = inMemoryLists
        .firstOrNull { it.id == listId && it.status == ListStatus.ACTIVE }
        ?: return@withContext VodDetailsResult.Error("Lista selecionada não encontrada ou não autorizada")

    val dns = sourceList.dns
    val username = sourceList.username
    val password = sourceList.password
    if (dns.isBlank() || username.isBlank() || password.isBlank()) {
        return@withContext VodDetailsResult.Error("Credenciais da lista incompletas")
    }

    xtreamVodClient.fetchVodDetails(
        dns = dns,
        username = username,
        password = password,
        vodId = vodId
    )
}
