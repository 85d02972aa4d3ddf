/*
 * Fetches the short EPG for one channel on Dispatchers.IO. It checks both ids, finds the active
 * list in inMemoryLists, and passes that list's credentials to xtreamEpgClient. The client's
 * result is returned directly, with no second look at the list. Each error carries streamId so the
 * caller can match it to the channel.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.ShortEpgFetchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Consulta a grade curta (EPG) do endpoint Xtream para um canal específico. */
suspend fun WindowsDeviceRepository.fetchShortEpgForChannel(
    listId: String,
    streamId: String
): ShortEpgFetchResult = withContext(Dispatchers.IO) {
    // The Error echoes streamId exactly as received, even when that value is the blank one being
    // rejected.
    if (listId.isBlank() || streamId.isBlank()) {
        return@withContext ShortEpgFetchResult.Error(streamId = streamId, message = "Identificador de lista ou canal não fornecido")
    }

    val sourceList = inMemoryLists
        .firstOrNull { it.id == listId && it.status == ListStatus.ACTIVE }
        ?: return@withContext ShortEpgFetchResult.Error(streamId = streamId, message = "Lista selecionada não encontrada ou não autorizada")

    val dns = sourceList.dns
    val username = sourceList.username
    val password = sourceList.password
    if (dns.isBlank() || username.isBlank() || password.isBlank()) {
        return@withContext ShortEpgFetchResult.Error(streamId = streamId, message = "Credenciais da lista incompletas")
    }

    xtreamEpgClient.fetchShortEpg(
        dns = dns,
        username = username,
        password = password,
        streamId = streamId
    )
}
