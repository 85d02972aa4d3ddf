/*
 * Runs a two-step online check: it reads or creates the device credentials, asks the server for
 * the device's activation status, and asks for the lists tied to the same deviceId and key only
 * when that status is ACTIVE. Every branch writes repository.inMemoryLists, which the list fetch
 * use cases read to decide whether a list may be used, so a non-ACTIVE or failed result leaves
 * that cache empty. The stored status is updated on each path that got a server answer, while a
 * failed first call leaves it unchanged and returns Error.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.toSummary
import com.tormezo.windows.network.WindowsLcAdminListsResponse
import com.tormezo.windows.network.WindowsLcAdminResponse

/**
 * Use case de orquestração que consulta a API e sincroniza o status do dispositivo e as listas autorizadas.
 */
class CheckDeviceStatusAndListsOnline(
    private val repository: WindowsDeviceRepository
) {
    /**
     * Each call makes one or two network requests, and the second request is made only after the
     * first answer is Success with ACTIVE.
     */
    operator fun invoke(): DeviceCheckResult {
        // Credentials are read from storage before any request, so both requests below use the
        // same deviceId and key.
        val credentials = repository.identityStorage.getOrInitializeCredentials()

        return when (val resp = repository.apiClient.checkDeviceStatus(credentials.deviceId, credentials.key)) {
            is WindowsLcAdminResponse.Success -> {
                val status = resp.activationStatus
                // Any status other than ACTIVE skips the lists request and goes to the else
                // branch.
                if (status == ActivationStatus.ACTIVE) {
                    // Busca as listas vinculadas a esta chave ativa
                    when (val listResp = repository.apiClient.fetchDeviceLists(credentials.deviceId, credentials.key)) {
                        is WindowsLcAdminListsResponse.Success -> {
                            val listStatus = listResp.deviceStatus
                            // The lists response carries its own device status, and it overrides
                            // the first answer, so a device whose status changed between the two
                            // calls is stored and reported with the newer status and no lists.
                            if (listStatus != ActivationStatus.ACTIVE) {
                                repository.identityStorage.updateStatus(listStatus)
                                repository.inMemoryLists = emptyList()
                                return DeviceCheckResult.Success(
                                    activationStatus = listStatus,
                                    displayMessage = "Status atualizado pelo servidor: ${listStatus.name}",
                                    listSummaries = emptyList()
                                )
                            }

                            // ACTIVE is stored only once the lists answer has confirmed it as
                            // well.
                            repository.identityStorage.updateStatus(ActivationStatus.ACTIVE)

                            // Filtra apenas listas autorizadas
                            val activeLists = listResp.lists.filter { it.status == ListStatus.ACTIVE }
                            // Example: if the server returns three lists and two are ACTIVE,
                            // memory gets those two, while listSummaries below has all three.
                            repository.inMemoryLists = activeLists

                            // listSummaries holds every list the server returned, including
                            // inactive ones, while memory keeps only the active ones.
                            return DeviceCheckResult.Success(
                                activationStatus = ActivationStatus.ACTIVE,
                                displayMessage = "Dispositivo ativo e listas sincronizadas com sucesso",
                                listSummaries = listResp.lists.map { it.toSummary() },
                                listErrorMessage = null
                            )
                        }
                        is WindowsLcAdminListsResponse.Error -> {
                            // Mesmo com falha na consulta de listas, o status é atualizado e as listas em memória são limpas
                            repository.identityStorage.updateStatus(ActivationStatus.ACTIVE)
                            // The first call already confirmed ACTIVE, so the result is still
                            // Success, with listErrorMessage carrying the failure.
                            repository.inMemoryLists = emptyList()
                            return DeviceCheckResult.Success(
                                activationStatus = ActivationStatus.ACTIVE,
                                displayMessage = "Dispositivo ativo, mas ocorreu uma falha ao carregar as listas",
                                listSummaries = emptyList(),
                                listErrorMessage = listResp.displayMessage
                            )
                        }
                    }
                } else {
                    // The server's non-ACTIVE status is persisted and the cache emptied, so the
                    // fetch use cases reject every list id until a later check returns ACTIVE.
                    repository.identityStorage.updateStatus(status)
                    repository.inMemoryLists = emptyList()
                    return DeviceCheckResult.Success(
                        activationStatus = status,
                        displayMessage = "Status do dispositivo: ${status.name}",
                        listSummaries = emptyList()
                    )
                }
            }
            is WindowsLcAdminResponse.Error -> {
                // On a failed status request the stored status is not touched, but the in-memory
                // lists are still cleared, so no list stays usable without a confirmed online
                // check.
                repository.inMemoryLists = emptyList()
                // httpCode, displayMessage and isNetworkOrTimeout are copied from the failed
                // response without change.
                return DeviceCheckResult.Error(
                    httpCode = resp.httpCode,
                    displayMessage = resp.displayMessage,
                    isNetworkOrTimeout = resp.isNetworkOrTimeout
                )
            }
        }
    }
}
