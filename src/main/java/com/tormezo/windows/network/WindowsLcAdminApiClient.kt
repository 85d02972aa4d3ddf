/*
 * Asks a remote device service over HTTP about a device, identified by an id and a key: one call
 * gets the device's activation state, and another fetches the lists assigned to it. Each public
 * method posts the same two-field JSON body to its own endpoint with a blocking OkHttp call. It
 * then sends a 200 reply to a private parser and turns every other outcome straight into an Error
 * with a Portuguese user message. The parsers map the JSON to an ActivationStatus and, for lists,
 * to sorted DeviceListModel items. Calls share only the fixed endpoint URLs and the OkHttpClient,
 * so they need no particular order.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.formatExpiresAt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Both the base URL and the OkHttpClient can be injected. Passing a client replaces the default
 * timeouts and retry setting below.
 */
class WindowsLcAdminApiClient(
    baseUrl: String = DEFAULT_BASE_URL,
    private val client: OkHttpClient = createDefaultOkHttpClient()
) {
    companion object {
        const val DEFAULT_BASE_URL = "https://api.media-service.example"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Each of connect, read and write gets its own 12-second limit. With
         * retryOnConnectionFailure, OkHttp may retry silently before any exception reaches the
         * catch blocks in the public methods.
         */
        private fun createDefaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }

    /**
     * trimEnd removes every trailing slash, so a base URL ending in "//" still yields a single
     * slash before "api". Both URLs are fixed when the client is constructed.
     */
    private val statusEndpointUrl: String = "${baseUrl.trimEnd('/')}/api/public/device-status"
    private val listsEndpointUrl: String = "${baseUrl.trimEnd('/')}/api/public/device-lists"

    /**
     * Blocks the calling thread until a reply arrives or a timeout fires. It never throws for
     * network or HTTP failures, because each one is folded into WindowsLcAdminResponse.Error.
     */
    fun checkDeviceStatus(deviceId: String, key: String): WindowsLcAdminResponse {
        val jsonBody = JSONObject().apply {
            put("device_id", deviceId)
            put("key", key)
        }

        val request = Request.Builder()
            .url(statusEndpointUrl)
            .addHeader("Content-Type", "application/json")
            .post(jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            // use closes the response once the body has been read. The body is read in full as a
            // string before the status is examined.
            client.newCall(request).execute().use { response ->
                val httpCode = response.code
                // A missing body becomes "", which fails JSON parsing for a 200 reply and so
                // yields the invalid-response Error, not a Success.
                val bodyString = response.body?.string().orEmpty()

                // Only 200 is parsed. Every other status gives an Error with httpCode set and
                // isServerReachable true, while the catch blocks below give httpCode null and
                // isServerReachable false.
                when (httpCode) {
                    200 -> parseHttp200Response(httpCode, bodyString)
                    400 -> WindowsLcAdminResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro na verificação",
                        isServerReachable = true,
                        cause = null
                    )
                    401 -> WindowsLcAdminResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro de autorização",
                        isServerReachable = true,
                        cause = null
                    )
                    429 -> WindowsLcAdminResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Muitas tentativas. Tente novamente.",
                        isServerReachable = true,
                        cause = null
                    )
                    503 -> WindowsLcAdminResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Serviço temporariamente indisponível",
                        isServerReachable = true,
                        cause = null
                    )
                    else -> WindowsLcAdminResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro no servidor (HTTP $httpCode)",
                        isServerReachable = true,
                        cause = null
                    )
                }
            }
        } catch (socketTimeout: SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are subclasses of IOException, so
            // they must be caught before it. All four catches currently build the same Error and
            // differ only in the cause they keep.
            WindowsLcAdminResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = socketTimeout
            )
        } catch (unknownHost: UnknownHostException) {
            WindowsLcAdminResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = unknownHost
            )
        } catch (ioException: IOException) {
            WindowsLcAdminResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = ioException
            )
        } catch (otherException: Exception) {
            // Besides network problems, this also catches any non-JSON runtime exception raised
            // while the response is being handled. In that case the result reports the server as
            // unreachable even though a reply arrived.
            WindowsLcAdminResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = otherException
            )
        }
    }

    /**
     * Returns Error only when the body is not a JSON object. Any object, even one with no status
     * field, yields a Success.
     */
    private fun parseHttp200Response(
        httpCode: Int,
        bodyString: String
    ): WindowsLcAdminResponse {
        val parsedJson = try {
            JSONObject(bodyString)
        } catch (exception: JSONException) {
            return WindowsLcAdminResponse.Error(
                httpCode = httpCode,
                userMessage = "Resposta do servidor inválida",
                isServerReachable = true,
                cause = exception
            )
        }

        // A missing status reads as "". Trimming and lowercasing make " Ativo " match "ativo".
        val rawStatus = parsedJson.optString("status", "").trim().lowercase()

        // English and Portuguese spellings map to the same state. Unknown and empty values fall
        // into WAITING_ACTIVATION, just like the listed pending values. For example, "suspended"
        // gives WAITING_ACTIVATION and the message "Aguardando ativação".
        val activationStatus = when (rawStatus) {
            "active", "ativo" -> ActivationStatus.ACTIVE
            "blocked", "bloqueado" -> ActivationStatus.BLOCKED
            "expired", "vencido" -> ActivationStatus.EXPIRED
            "pending", "waiting", "aguardando", "not_registered" -> ActivationStatus.WAITING_ACTIVATION
            else -> ActivationStatus.WAITING_ACTIVATION
        }

        // The else branch covers WAITING_ACTIVATION and any other ActivationStatus value not named
        // here.
        val displayMessage = when (activationStatus) {
            ActivationStatus.ACTIVE -> "Dispositivo ativado"
            ActivationStatus.EXPIRED -> "Acesso vencido"
            ActivationStatus.BLOCKED -> "Dispositivo bloqueado"
            else -> "Aguardando ativação"
        }

        // rawStatus keeps the trimmed, lowercased text, so callers can still see an unrecognised
        // value that was mapped to WAITING_ACTIVATION.
        return WindowsLcAdminResponse.Success(
            httpCode = httpCode,
            rawStatus = rawStatus,
            activationStatus = activationStatus,
            displayMessage = displayMessage
        )
    }

    /**
     * Uses the same request shape and error mapping as checkDeviceStatus, but targets the lists
     * endpoint and returns WindowsLcAdminListsResponse with its own messages.
     */
    fun fetchDeviceLists(deviceId: String, key: String): WindowsLcAdminListsResponse {
        val jsonBody = JSONObject().apply {
            put("device_id", deviceId)
            put("key", key)
        }

        val request = Request.Builder()
            .url(listsEndpointUrl)
            .addHeader("Content-Type", "application/json")
            .post(jsonBody.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val httpCode = response.code
                val bodyString = response.body?.string().orEmpty()

                when (httpCode) {
                    200 -> parseListsHttp200Response(httpCode, bodyString)
                    400 -> WindowsLcAdminListsResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro ao carregar listas",
                        isServerReachable = true,
                        cause = null
                    )
                    401 -> WindowsLcAdminListsResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro de conexão",
                        isServerReachable = true,
                        cause = null
                    )
                    429 -> WindowsLcAdminListsResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Muitas tentativas. Tente novamente em alguns instantes.",
                        isServerReachable = true,
                        cause = null
                    )
                    503 -> WindowsLcAdminListsResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Serviço temporariamente indisponível",
                        isServerReachable = true,
                        cause = null
                    )
                    else -> WindowsLcAdminListsResponse.Error(
                        httpCode = httpCode,
                        userMessage = "Erro ao carregar listas (HTTP $httpCode)",
                        isServerReachable = true,
                        cause = null
                    )
                }
            }
        } catch (socketTimeout: SocketTimeoutException) {
            WindowsLcAdminListsResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = socketTimeout
            )
        } catch (unknownHost: UnknownHostException) {
            WindowsLcAdminListsResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = unknownHost
            )
        } catch (ioException: IOException) {
            WindowsLcAdminListsResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = ioException
            )
        } catch (otherException: Exception) {
            WindowsLcAdminListsResponse.Error(
                httpCode = null,
                userMessage = "Erro de conexão",
                isServerReachable = false,
                cause = otherException
            )
        }
    }

    /**
     * All-or-nothing: the first malformed element or field returns Error, and items parsed before
     * it are discarded. An empty "lists" array is valid and gives a Success with no items.
     */
    private fun parseListsHttp200Response(
        httpCode: Int,
        bodyString: String
    ): WindowsLcAdminListsResponse {
        val parsedJson = try {
            JSONObject(bodyString)
        } catch (exception: JSONException) {
            return WindowsLcAdminListsResponse.Error(
                httpCode = httpCode,
                userMessage = "Erro ao carregar listas",
                isServerReachable = true,
                cause = exception
            )
        }

        // Absent or null "lists" is rejected here. A value that exists but is not an array is
        // rejected instead by getJSONArray below.
        if (!parsedJson.has("lists") || parsedJson.isNull("lists")) {
            return WindowsLcAdminListsResponse.Error(
                httpCode = httpCode,
                userMessage = "Erro ao carregar listas",
                isServerReachable = true,
                cause = null
            )
        }

        val listsArray = try {
            parsedJson.getJSONArray("lists")
        } catch (exception: JSONException) {
            return WindowsLcAdminListsResponse.Error(
                httpCode = httpCode,
                userMessage = "Erro ao carregar listas",
                isServerReachable = true,
                cause = exception
            )
        }

        val rawStatus = parsedJson.optString("status", "").trim().lowercase()

        // This endpoint also accepts "1", "ok" and "success" as active, which the status check
        // does not. Pending spellings need no case of their own because else already gives
        // WAITING_ACTIVATION.
        val deviceStatus = when (rawStatus) {
            "active", "ativo", "1", "ok", "success" -> ActivationStatus.ACTIVE
            "blocked", "bloqueado" -> ActivationStatus.BLOCKED
            "expired", "vencido" -> ActivationStatus.EXPIRED
            else -> ActivationStatus.WAITING_ACTIVATION
        }

        val parsedLists = mutableListOf<DeviceListModel>()
        for (index in 0 until listsArray.length()) {
            val itemObj = try {
                listsArray.getJSONObject(index)
            } catch (exception: JSONException) {
                return WindowsLcAdminListsResponse.Error(
                    httpCode = httpCode,
                    userMessage = "Erro ao carregar listas",
                    isServerReachable = true,
                    cause = exception
                )
            }

            // Each item must carry a non-null id. A missing id rejects the whole response, not
            // just that item.
            if (!itemObj.has("id") || itemObj.isNull("id")) {
                return WindowsLcAdminListsResponse.Error(
                    httpCode = httpCode,
                    userMessage = "Erro ao carregar listas",
                    isServerReachable = true,
                    cause = null
                )
            }

            val id = try {
                itemObj.getString("id").trim()
            } catch (exception: JSONException) {
                return WindowsLcAdminListsResponse.Error(
                    httpCode = httpCode,
                    userMessage = "Erro ao carregar listas",
                    isServerReachable = true,
                    cause = exception
                )
            }

            // The id is trimmed first, so an id made only of spaces counts as blank and is
            // rejected.
            if (id.isBlank()) {
                return WindowsLcAdminListsResponse.Error(
                    httpCode = httpCode,
                    userMessage = "Erro ao carregar listas",
                    isServerReachable = true,
                    cause = null
                )
            }

            // Defaults use the 1-based position, so the third item with no title becomes "Lista
            // 3".
            val title = itemObj.optString("title", "Lista ${index + 1}")
            val sourceName = itemObj.optString("source_name", "Servidor")
            val dns = itemObj.optString("dns", "")
            val username = itemObj.optString("username", "")
            val password = itemObj.optString("password", "")
            // An absent or null status becomes "active". Otherwise the raw text goes unchanged to
            // ListStatus.fromString and is also stored as rawStatus.
            val statusRaw = if (itemObj.has("status") && !itemObj.isNull("status")) {
                itemObj.optString("status", "active")
            } else {
                "active"
            }
            // isNull is also true when the key is absent, so a missing or null expires_at both end
            // up as null before formatting.
            val expiresAt = if (itemObj.isNull("expires_at")) null else itemObj.optString("expires_at", null)
            // Without display_order an item sorts by its 1-based array position. For example,
            // orders 5, (none at index 1 → 2) and 1 sort to 1, 2, 5.
            val displayOrder = itemObj.optInt("display_order", index + 1)

            val listStatus = ListStatus.fromString(statusRaw)

            parsedLists.add(
                DeviceListModel(
                    id = id,
                    title = title,
                    sourceName = sourceName,
                    dns = dns,
                    username = username,
                    password = password,
                    status = listStatus,
                    rawStatus = statusRaw,
                    expiresAt = expiresAt,
                    formattedExpiration = formatExpiresAt(expiresAt),
                    displayOrder = displayOrder
                )
            )
        }

        // sortedBy is stable, so items with equal displayOrder keep their order from the array.
        val sortedLists = parsedLists.sortedBy { it.displayOrder }

        val displayMessage = when (deviceStatus) {
            // Only an active device distinguishes an empty result, showing "Nenhuma lista
            // configurada". Other states show their state message whatever the list count.
            ActivationStatus.ACTIVE -> {
                if (sortedLists.isEmpty()) "Nenhuma lista configurada" else "Listas carregadas com sucesso"
            }
            ActivationStatus.EXPIRED -> "Acesso vencido"
            ActivationStatus.BLOCKED -> "Dispositivo bloqueado"
            else -> "Aguardando ativação"
        }

        return WindowsLcAdminListsResponse.Success(
            httpCode = httpCode,
            rawStatus = rawStatus,
            status = deviceStatus,
            lists = sortedLists,
            displayMessage = displayMessage
        )
    }
}
