/*
 * Runs CheckDeviceStatusAndListsOnline against a loopback HTTP server and checks three things
 * afterwards: the result, the lists the repository keeps in memory, and the status written to the
 * temp folder. The replies come from a map keyed by request path. Each test fills that map before
 * invoking the use case, and any path without an entry gets 404 with no body. The server starts
 * when the test instance is built and stops after each test. Storage built on the same dir reads
 * what the repository persisted, so a fresh WindowsIdentityStorage can verify the saved status.
 */
package com.tormezo.windows.repository

import com.sun.net.httpserver.HttpServer
import com.tormezo.windows.identity.WindowsContentProgressStorage
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.network.WindowsLcAdminApiClient
import com.tormezo.windows.network.WindowsLcAdminListsResponse
import com.tormezo.windows.network.WindowsLcAdminResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress

class CheckDeviceStatusAndListsOnlineTest {

    @TempDir
    lateinit var dir: File

    // Answers per endpoint path: HTTP code and body.
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Port 0 lets the OS pick a free port. The chosen port is read back through
     * server.address.port, so no fixed port is needed.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = answers[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length. An empty answer therefore sends -1.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // use closes the response stream, which completes the exchange even when nothing was
            // written.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The default URL targets the local server. The network test passes a URL on a closed port
     * instead. Both storages share dir, so later reads see what this repository stored.
     */
    private fun repository(baseUrl: String = "http://127.0.0.1:${server.address.port}") = WindowsDeviceRepository(
        identityStorage = WindowsIdentityStorage(dir),
        apiClient = WindowsLcAdminApiClient(baseUrl),
        progressStorage = WindowsContentProgressStorage(dir)
    )

    @Test
    fun `an active device keeps only its active lists and stores the status`() {
        answers["/api/public/device-status"] = 200 to """{"status":"active"}"""
        // List b comes first in the JSON but has display_order 2 and list a has 1. List c carries
        // status "expired" and no credentials.
        answers["/api/public/device-lists"] = 200 to """{"status":"active","lists":[
            {"id":"b","title":"Lista B","dns":"http://h","username":"u","password":"p","display_order":2,"expires_at":"2030-05-01"},
            {"id":"a","title":"Lista A","dns":"http://h","username":"u","password":"p","display_order":1},
            {"id":"c","title":"Lista C","status":"expired"}]}"""
        val repository = repository()

        // This calls the use case through its invoke operator. The cast fails the test if the
        // result is not Success.
        val result = CheckDeviceStatusAndListsOnline(repository)() as DeviceCheckResult.Success

        assertEquals(ActivationStatus.ACTIVE, result.activationStatus)
        // Summaries follow display_order (a at 1, b at 2) before the expired c, so c still appears
        // in the summaries.
        assertEquals(listOf("a", "b", "c"), result.listSummaries.map { it.id })
        // Without expires_at the expiry reads "Ilimitado", and "2030-05-01" is shown as
        // "01/05/2030".
        assertEquals(listOf("Ilimitado", "01/05/2030"), result.listSummaries.take(2).map { it.formattedExpiration })
        assertEquals(ListStatus.EXPIRED, result.listSummaries[2].status)
        // Only the two active lists stay in memory, so c is left out.
        assertEquals(listOf("a", "b"), repository.inMemoryLists.map { it.id })
        // A new storage over the same folder shows that the ACTIVE status was persisted.
        assertEquals(ActivationStatus.ACTIVE, WindowsIdentityStorage(dir).getOrInitializeCredentials().status)
    }

    @Test
    fun `a device that is not active gets no lists, and a failing list request is reported`() {
        answers["/api/public/device-status"] = 200 to """{"status":"waiting"}"""
        val repository = repository()
        // The list is seeded so the test can show that a non-active status empties it.
        repository.inMemoryLists = listOf(com.tormezo.windows.model.DeviceListModel("x", "X", "S"))

        val waiting = CheckDeviceStatusAndListsOnline(repository)() as DeviceCheckResult.Success
        assertEquals(ActivationStatus.WAITING_ACTIVATION, waiting.activationStatus)
        assertTrue(repository.inMemoryLists.isEmpty())

        // The status becomes active while the lists endpoint fails. The check still succeeds and
        // reports the list failure separately.
        answers["/api/public/device-status"] = 200 to """{"status":"active"}"""
        answers["/api/public/device-lists"] = 503 to ""
        val listFailure = CheckDeviceStatusAndListsOnline(repository)() as DeviceCheckResult.Success
        assertEquals(ActivationStatus.ACTIVE, listFailure.activationStatus)
        assertEquals("Serviço temporariamente indisponível", listFailure.listErrorMessage)
    }

    @Test
    fun `network and HTTP errors keep the stored status`() {
        // An HTTP 400 on the status endpoint yields Error carrying that code, and it is not
        // flagged as a network problem.
        answers["/api/public/device-status"] = 400 to ""
        val httpError = CheckDeviceStatusAndListsOnline(repository())() as DeviceCheckResult.Error
        assertEquals(400, httpError.httpCode)
        assertEquals("Erro na verificação", httpError.displayMessage)
        assertFalse(httpError.isNetworkOrTimeout)
        answers["/api/public/device-lists"] = 503 to ""
        // Any HTTP reply, even 503, counts as the server being reachable.
        val listsHttpError = repository().apiClient.fetchDeviceLists("d", "k") as WindowsLcAdminListsResponse.Error
        assertTrue(listsHttpError.isServerReachable)

        // The test binds a free port and closes it at once, so connections to it are most likely
        // refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        val unreachable = repository("http://127.0.0.1:$closedPort")
        val networkError = CheckDeviceStatusAndListsOnline(unreachable)() as DeviceCheckResult.Error
        assertEquals(null, networkError.httpCode)
        assertEquals("Erro de conexão", networkError.displayMessage)
        assertTrue(networkError.isNetworkOrTimeout)
        assertFalse((unreachable.apiClient.checkDeviceStatus("d", "k") as WindowsLcAdminResponse.Error).isServerReachable)
        assertFalse((unreachable.apiClient.fetchDeviceLists("d", "k") as WindowsLcAdminListsResponse.Error).isServerReachable)
        // Neither failure wrote a status, so the fresh folder still gives WAITING_ACTIVATION.
        assertEquals(ActivationStatus.WAITING_ACTIVATION, WindowsIdentityStorage(dir).getOrInitializeCredentials().status)
    }
}
