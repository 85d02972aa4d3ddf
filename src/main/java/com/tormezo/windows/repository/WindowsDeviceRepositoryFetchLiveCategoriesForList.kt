/*
 * Applies the same gate to live categories. A blank id, an unknown id, a non-ACTIVE status or any
 * blank credential each returns an AuthError that carries only a message, and
 * xtreamLiveClient.fetchLiveCategories runs only when all checks pass. After the call the list is
 * looked up again, and if it is gone or no longer ACTIVE, the client's result is replaced by an
 * AuthError whether it succeeded or not.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.LiveCategoriesResult

/**
 * Orquestra fetchLiveCategories para a lista selecionada.
 */
internal fun WindowsDeviceRepository.fetchLiveCategoriesForList(listId: String): LiveCategoriesResult {
    if (listId.isBlank()) {
        return LiveCategoriesResult.AuthError("Identificador de lista não fornecido")
    }

    val targetList = inMemoryLists.firstOrNull { it.id == listId }
        ?: return LiveCategoriesResult.AuthError("Lista selecionada não encontrada ou não autorizada")

    if (targetList.status != ListStatus.ACTIVE) {
        return LiveCategoriesResult.AuthError("Lista selecionada não está ativa")
    }

    if (targetList.dns.isBlank() || targetList.username.isBlank() || targetList.password.isBlank()) {
        return LiveCategoriesResult.AuthError("Credenciais da lista incompletas")
    }

    val result = xtreamLiveClient.fetchLiveCategories(
        dns = targetList.dns,
        username = targetList.username,
        password = targetList.password
    )

    // Revalida autorização após chamada de rede
    val stillAuthorized = inMemoryLists.any { it.id == listId && it.status == ListStatus.ACTIVE }
    if (!stillAuthorized) {
        return LiveCategoriesResult.AuthError("Autorização da lista foi revogada durante a consulta")
    }

    // Any client outcome, including its own error cases, passes through unchanged.
    return result
}
