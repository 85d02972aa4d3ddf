/*
 * Fetches one list's movie categories. It validates listId, finds the list in inMemoryLists,
 * requires ACTIVE status and complete credentials, then calls xtreamVodClient on Dispatchers.IO.
 * Each refusal is a VodCategoriesResult.AuthError with a message for its cause. After the request
 * it checks again that a list with this id is still active; if not, the fetched result is dropped.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.VodCategoriesResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Busca categorias de filmes pelo identificador da lista; apenas listas ativas são consultadas. */
suspend fun WindowsDeviceRepository.fetchVodCategoriesForList(listId: String): VodCategoriesResult = withContext(Dispatchers.IO) {
    if (listId.isBlank()) {
        return@withContext VodCategoriesResult.AuthError("Identificador de lista não fornecido")
    }

    // The lookup uses id only, so an existing but inactive list reports "not active" rather than
    // "not found".
    val sourceList = inMemoryLists
        .firstOrNull { it.id == listId }
        ?: return@withContext VodCategoriesResult.AuthError("Lista selecionada não encontrada ou não autorizada")

    if (sourceList.status != ListStatus.ACTIVE) {
        return@withContext VodCategoriesResult.AuthError("Lista selecionada não está ativa")
    }

    val dns = sourceList.dns
    val username = sourceList.username
    val password = sourceList.password
    if (dns.isBlank() || username.isBlank() || password.isBlank()) {
        return@withContext VodCategoriesResult.AuthError("Credenciais da lista incompletas")
    }

    val fetchResult = xtreamVodClient.fetchVodCategories(
        dns = dns,
        username = username,
        password = password
    )
    // This recheck runs after the client call returns, so a list deactivated while the request was
    // in flight is caught here.
    val isSourceListStillAuthorized = inMemoryLists.any {
        it.id == listId && it.status == ListStatus.ACTIVE
    }
    if (!isSourceListStillAuthorized) {
        return@withContext VodCategoriesResult.AuthError("Autorização da lista foi revogada durante a consulta")
    }
    fetchResult
}
