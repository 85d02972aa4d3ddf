/*
 * Talks to an Xtream-style player API over HTTP to list live categories and live channels, and
 * builds the playback URL for a single live stream. Companion helpers build query URLs with
 * URL-encoded credentials. The instance methods turn those URLs into GET requests with a fixed
 * User-Agent and run them synchronously on the shared OkHttpClient. They then map HTTP status
 * codes, auth flags in JSON objects and JSON arrays into result types. Channel fetches all go
 * through executeStreamsRequest, whose private outcome is translated into a LiveStreamsResult
 * tagged with a category id, or "ALL" for the whole list.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.LiveCategoriesResult
import com.tormezo.windows.model.LiveStreamChannelSummary
import com.tormezo.windows.model.LiveStreamsResult
import com.tormezo.windows.model.XtreamCategorySummary
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The OkHttpClient can be injected; otherwise the default below is used. It is the only state the
 * instance holds, and every fetch calls newCall on it.
 */
class XtreamLiveClient(
    private val client: OkHttpClient = createDefaultOkHttpClient()
) {
    companion object {
        /**
         * Sent on every category and channel request built here. Playback URLs are only returned
         * as strings, so they never carry it.
         */
        private const val USER_AGENT = "TormeZo/1.0 (Windows Desktop)"

        /**
         * Connects time out after 12 seconds and reads after 15. A stalled read raises
         * SocketTimeoutException, which the fetch methods report with the timeout flag set to
         * true.
         */
        private fun createDefaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        /**
         * Constrói a URL da API do player com o DNS, usuário, senha e a ação do endpoint.
         */
        fun buildCategoryUrl(dns: String, username: String, password: String, action: String = "get_live_categories"): String {
            val cleanDns = dns.trim().trimEnd('/')
            // URLEncoder uses form encoding, so a space becomes '+' and '&' becomes %26, which
            // keeps credentials from splitting the query. The action is inserted unencoded.
            val encodedUser = java.net.URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = java.net.URLEncoder.encode(password.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=$action"
        }

        /**
         * Constrói a URL de reprodução do stream Xtream ao vivo.
         *
         * Formato esperado:
         * - Com extensão:  {dns}/live/{user}/{pass}/{streamId}.{extensaoMinúscula}
         *   Ex.: http://servidor.example:8080/live/usuario/senha/6.m3u8
         * - Sem extensão:  {dns}/live/{user}/{pass}/{streamId}
         *   (usado quando a extensão está vazia)
         *
         * Retorna null se qualquer parâmetro obrigatório estiver ausente,
         * o streamId for inválido, a extensão não for suportada
         * ou o DNS não for uma URL http/https válida.
         */
        fun buildLiveStreamPlaybackUrl(
            dns: String,
            username: String,
            password: String,
            streamId: String,
            extension: String
        ): String? {
            // Username and password are checked with isEmpty rather than isBlank, and they are not
            // trimmed. They reach addPathSegment as given, and OkHttp percent-encodes characters
            // such as '/' or spaces inside each segment.
            if (dns.isBlank() || username.isEmpty() || password.isEmpty()) return null

            val cleanStreamId = streamId.trim()
            if (cleanStreamId.isBlank()) return null

            // Normalises the extension, e.g. " .M3U8 " becomes "m3u8". An empty or whitespace-only
            // extension becomes "", which means the URL has no extension.
            val cleanExt = extension.trim().lowercase().removePrefix(".")

            // Extensões suportadas para fluxos ao vivo.
            if (cleanExt.isNotEmpty() && cleanExt != "m3u8" && cleanExt != "ts") return null

            // A DNS without a scheme, such as "host:8080", fails to parse and returns null. Path
            // segments below are appended after any path already present in the DNS.
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            val streamSegment = if (cleanExt.isNotEmpty()) "$cleanStreamId.$cleanExt" else cleanStreamId

            // Any exception from building the URL turns into null, matching the other rejection
            // paths above.
            return try {
                val url = baseUrl.newBuilder()
                    .addPathSegment("live")
                    .addPathSegment(username)
                    .addPathSegment(password)
                    .addPathSegment(streamSegment)
                    .build()
                url.toString()
            } catch (e: Exception) {
                null
            }
        }

        fun extractSafeHost(dns: String): String {
            return try {
                dns.trim().removePrefix("http://").removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore(":")
            } catch (e: Exception) {
                "servidor"
            }
        }

        /**
         * Constrói a URL para listar os canais ao vivo, opcionalmente filtrados por categoria.
         */
        fun buildLiveStreamsUrl(dns: String, username: String, password: String, categoryId: String? = null): String {
            // Same construction as buildCategoryUrl, but with the action fixed to
            // get_live_streams.
            val cleanDns = dns.trim().trimEnd('/')
            val encodedUser = java.net.URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = java.net.URLEncoder.encode(password.trim(), "UTF-8")
            val base = "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_live_streams"
            // The category filter is appended only when categoryId is non-blank. A null or blank
            // id requests every channel, which is how fetchAllLiveStreams and the per-category
            // fallback use it.
            return if (categoryId != null && categoryId.isNotBlank()) {
                val encodedCat = java.net.URLEncoder.encode(categoryId.trim(), "UTF-8")
                "$base&category_id=$encodedCat"
            } else {
                base
            }
        }
    }

    /**
     * Tenta recuperar as categorias ao vivo do servidor Xtream Codes de forma segura.
     */
    fun fetchLiveCategories(
        dns: String,
        username: String,
        password: String
    ): LiveCategoriesResult {
        // Blank credentials short-circuit as AuthError without any network call.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return LiveCategoriesResult.AuthError("Credenciais da lista não fornecidas")
        }

        // buildCategoryUrl does not check the DNS. An unparseable or non-http URL makes
        // Request.Builder.url throw, and that is caught here.
        val urlRequest = try {
            val url = buildCategoryUrl(dns, username, password, "get_live_categories")
            Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .get()
                .build()
        } catch (e: Exception) {
            return LiveCategoriesResult.NetworkError("Endereço do servidor ou parâmetros da requisição inválidos", false)
        }

        return try {
            // execute() blocks the calling thread. Because use is inline, each return inside it
            // exits fetchLiveCategories directly, and the response is still closed.
            client.newCall(urlRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only 401 and 403 count as auth failures; any other non-2xx code is a
                    // non-timeout network error.
                    if (response.code == 401 || response.code == 403) {
                        return LiveCategoriesResult.AuthError("Autenticação recusada pelo servidor do provedor")
                    }
                    return LiveCategoriesResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}", false)
                }

                // An empty or missing body counts as success with no categories rather than as an
                // error.
                val bodyStr = response.body?.string()?.trim() ?: ""
                if (bodyStr.isEmpty()) {
                    return LiveCategoriesResult.Success(emptyList())
                }

                // An object body is inspected for auth failure: user_info.auth equal to 0, or
                // status "error" in any case. A missing user_info counts as auth 1. Objects that
                // parse without signalling failure, and objects that fail to parse, fall through
                // and are rejected by the array check as an unrecognised format.
                if (bodyStr.startsWith("{")) {
                    val obj = try {
                        JSONObject(bodyStr)
                    } catch (e: Exception) {
                        null
                    }
                    if (obj != null) {
                        val userInfo = obj.optJSONObject("user_info")
                        val auth = userInfo?.optInt("auth", 1) ?: 1
                        val status = obj.optString("status")
                        if (auth == 0 || status.equals("error", ignoreCase = true)) {
                            return LiveCategoriesResult.AuthError("Autenticação inválida na lista informada")
                        }
                    }
                }

                if (!bodyStr.startsWith("[")) {
                    return LiveCategoriesResult.NetworkError("Resposta de categorias em formato não reconhecido pelo servidor", false)
                }

                // Text that starts with '[' but is malformed makes JSONArray throw JSONException,
                // which is mapped to the "malformed" message below.
                val jsonArray = JSONArray(bodyStr)
                val outList = mutableListOf<XtreamCategorySummary>()
                val len = jsonArray.length()
                for (i in 0 until len) {
                    // Array entries that are not objects are skipped.
                    val item = jsonArray.optJSONObject(i)
                    if (item != null) {
                        // optString returns "" for absent keys, so "id" and "name" act as
                        // fallbacks. Entries still missing either value are dropped.
                        val catId = item.optString("category_id").ifBlank { item.optString("id") }
                        val catName = item.optString("category_name").ifBlank { item.optString("name") }

                        if (catId.isNotBlank() && catName.isNotBlank()) {
                            outList.add(XtreamCategorySummary(catId, catName))
                        }
                    }
                }
                LiveCategoriesResult.Success(outList)
            }
        } catch (e: java.net.SocketTimeoutException) {
            LiveCategoriesResult.NetworkError("Tempo limite de conexão excedido ao consultar categorias", true)
        } catch (e: IOException) {
            LiveCategoriesResult.NetworkError("Erro de conexão ao consultar categorias no servidor", false)
        } catch (e: org.json.JSONException) {
            LiveCategoriesResult.NetworkError("Resposta de categorias malformada retornada pelo servidor", false)
        } catch (e: Exception) {
            LiveCategoriesResult.NetworkError("Erro inesperado ao processar resposta de categorias", false)
        }
    }

    /**
     * Recupera os streams ao vivo de uma categoria específica de forma segura.
     */
    fun fetchLiveStreamsForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String
    ): LiveStreamsResult {
        // Every result carries the requested categoryId so callers can match it to the category
        // they asked for.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return LiveStreamsResult.AuthError("Credenciais da lista não fornecidas", categoryId)
        }

        val urlRequest = try {
            // This only builds a string; request parsing and URL errors surface inside
            // executeStreamsRequest.
            buildLiveStreamsUrl(dns, username, password, categoryId)
        } catch (e: Exception) {
            return LiveStreamsResult.NetworkError("Endereço do servidor ou parâmetros da requisição inválidos", categoryId, false)
        }

        return when (val response = executeStreamsRequest(urlRequest, categoryId)) {
            is InternalStreamsResponse.Success -> {
                // Channels are also filtered locally by exact string equality on category_id. This
                // drops any entries from other categories, and entries whose category_id is
                // missing or "".
                val filtered = response.channels.filter { it.categoryId == categoryId }
                if (filtered.isNotEmpty()) {
                    LiveStreamsResult.Success(categoryId, categoryName, filtered)
                } else {
                    // When nothing matches, the full channel list is fetched and filtered locally.
                    // A truly empty category therefore costs two requests and still ends as
                    // Success, with an empty list.
                    val fallbackUrl = try {
                        buildLiveStreamsUrl(dns, username, password, null)
                    } catch (e: Exception) {
                        return LiveStreamsResult.NetworkError("Endereço do servidor ou parâmetros da requisição inválidos", categoryId, false)
                    }
                    when (val fallbackResponse = executeStreamsRequest(fallbackUrl, categoryId)) {
                        is InternalStreamsResponse.Success -> {
                            val filteredFallback = fallbackResponse.channels.filter { it.categoryId == categoryId }
                            LiveStreamsResult.Success(categoryId, categoryName, filteredFallback)
                        }
                        is InternalStreamsResponse.AuthError -> {
                            LiveStreamsResult.AuthError(fallbackResponse.displayMessage, categoryId)
                        }
                        is InternalStreamsResponse.NetworkError -> {
                            LiveStreamsResult.NetworkError(fallbackResponse.displayMessage, categoryId, fallbackResponse.isTimeout)
                        }
                    }
                }
            }
            is InternalStreamsResponse.AuthError -> {
                LiveStreamsResult.AuthError(response.displayMessage, categoryId)
            }
            is InternalStreamsResponse.NetworkError -> {
                LiveStreamsResult.NetworkError(response.displayMessage, categoryId, response.isTimeout)
            }
        }
    }

    /**
     * Recupera todos os canais ao vivo cadastrados na lista.
     */
    fun fetchAllLiveStreams(
        dns: String,
        username: String,
        password: String
    ): LiveStreamsResult {
        // "ALL" stands in for a category id in every result of this method.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return LiveStreamsResult.AuthError("Credenciais da lista não fornecidas", "ALL")
        }

        val urlRequest = try {
            buildLiveStreamsUrl(dns, username, password, null)
        } catch (e: Exception) {
            return LiveStreamsResult.NetworkError("Endereço do servidor ou parâmetros da requisição inválidos", "ALL", false)
        }

        return when (val response = executeStreamsRequest(urlRequest, "ALL")) {
            is InternalStreamsResponse.Success -> {
                // No filtering is applied; every channel parsed from the response is returned.
                LiveStreamsResult.Success("ALL", "Todos os Canais", response.channels)
            }
            is InternalStreamsResponse.AuthError -> {
                LiveStreamsResult.AuthError(response.displayMessage, "ALL")
            }
            is InternalStreamsResponse.NetworkError -> {
                LiveStreamsResult.NetworkError(response.displayMessage, "ALL", response.isTimeout)
            }
        }
    }

    /**
     * This outcome type carries no category. The public methods attach the category id and name
     * when they convert it to LiveStreamsResult.
     */
    private sealed class InternalStreamsResponse {
        data class Success(val channels: List<LiveStreamChannelSummary>) : InternalStreamsResponse()
        data class AuthError(val displayMessage: String) : InternalStreamsResponse()
        data class NetworkError(val displayMessage: String, val isTimeout: Boolean = false) : InternalStreamsResponse()
    }

    /**
     * Follows the same request, status, auth and parse sequence as fetchLiveCategories, but builds
     * channel summaries instead of categories.
     */
    private fun executeStreamsRequest(url: String, categoryId: String): InternalStreamsResponse {
        // A DNS without an http or https scheme makes url() throw here, so it becomes a
        // non-timeout NetworkError instead of a crash.
        val request = try {
            Request.Builder()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .get()
                .build()
        } catch (e: Exception) {
            return InternalStreamsResponse.NetworkError("Endereço do servidor ou parâmetros da requisição inválidos", false)
        }

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // As with categories, the return statements inside use exit this method
                    // directly, and the response is still closed.
                    if (response.code == 401 || response.code == 403) {
                        return InternalStreamsResponse.AuthError("Autenticação recusada pelo servidor do provedor")
                    }
                    return InternalStreamsResponse.NetworkError("Servidor retornou erro HTTP ${response.code}", false)
                }

                // An empty body yields Success with no channels. For a category request, that
                // leads to the full-list fallback.
                val bodyStr = response.body?.string()?.trim() ?: ""
                if (bodyStr.isEmpty()) {
                    return InternalStreamsResponse.Success(emptyList())
                }

                // The same object-body auth check as for categories. Objects that do not signal
                // failure are still rejected below as an unrecognised format.
                if (bodyStr.startsWith("{")) {
                    val obj = try {
                        JSONObject(bodyStr)
                    } catch (e: Exception) {
                        null
                    }
                    if (obj != null) {
                        val userInfo = obj.optJSONObject("user_info")
                        val auth = userInfo?.optInt("auth", 1) ?: 1
                        val status = obj.optString("status")
                        if (auth == 0 || status.equals("error", ignoreCase = true)) {
                            return InternalStreamsResponse.AuthError("Autenticação inválida na lista informada")
                        }
                    }
                }

                if (!bodyStr.startsWith("[")) {
                    return InternalStreamsResponse.NetworkError("Resposta de canais em formato não reconhecido pelo servidor", false)
                }

                val jsonArray = JSONArray(bodyStr)
                val outChannels = mutableListOf<LiveStreamChannelSummary>()
                val len = jsonArray.length()
                for (i in 0 until len) {
                    val item = jsonArray.optJSONObject(i)
                    if (item != null) {
                        // optString converts numeric JSON values to text, so a stream_id of 6
                        // becomes "6". Missing keys give "", which triggers the id and title
                        // fallbacks.
                        val streamId = item.optString("stream_id").ifBlank { item.optString("id") }
                        val name = item.optString("name").ifBlank { item.optString("title") }
                        // A blank icon is stored as null, so callers only ever see a usable value
                        // or null.
                        val icon = item.optString("stream_icon").takeIf { it.isNotBlank() }
                        // This may be "". Such channels never match a category filter and appear
                        // only in the full list.
                        val itemCatId = item.optString("category_id")
                        // optInt returns 0 when the key is absent or its value is non-numeric
                        // text. Zero and negative numbers become null, so only positive numbers
                        // are kept.
                        val num = item.optInt("num", 0).takeIf { it > 0 }

                        // A channel is kept only when it has both an id and a name.
                        if (streamId.isNotBlank() && name.isNotBlank()) {
                            outChannels.add(
                                LiveStreamChannelSummary(
                                    streamId,
                                    name,
                                    icon,
                                    itemCatId,
                                    num
                                )
                            )
                        }
                    }
                }
                InternalStreamsResponse.Success(outChannels)
            }
        } catch (e: java.net.SocketTimeoutException) {
            InternalStreamsResponse.NetworkError("Tempo limite de conexão excedido ao consultar canais", true)
        } catch (e: IOException) {
            InternalStreamsResponse.NetworkError("Erro de conexão ao consultar canais no servidor", false)
        } catch (e: org.json.JSONException) {
            InternalStreamsResponse.NetworkError("Resposta de canais malformada retornada pelo servidor", false)
        } catch (e: Exception) {
            InternalStreamsResponse.NetworkError("Erro inesperado ao processar resposta de canais", false)
        }
    }
}
