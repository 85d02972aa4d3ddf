/*
 * Builds player_api.php and movie playback URLs from a server address and credentials, fetches
 * movie categories, movie lists and single-movie details with blocking OkHttp calls, and turns the
 * JSON replies into result types. Each fetch method validates its input through a companion URL
 * builder, sends one GET with a fixed User-Agent, maps HTTP 401/403 to an auth error and other
 * failures to network errors, then parses the body. A fetch for one category falls back to
 * downloading the full catalogue and filtering it locally when the direct reply holds no matching
 * movie. The only state shared between calls is the OkHttpClient, either passed in or built with
 * default timeouts.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.VodCategoriesResult
import com.tormezo.windows.model.VodDetails
import com.tormezo.windows.model.VodDetailsResult
import com.tormezo.windows.model.VodMovie
import com.tormezo.windows.model.VodStreamsResult
import com.tormezo.windows.model.XtreamCategorySummary
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * The client can be injected, for example with different timeouts or interceptors. Every fetch
 * uses `execute()`, which is synchronous, so callers must run these methods off any thread that
 * must stay responsive.
 */
class XtreamVodClient(
    private val client: OkHttpClient = createDefaultOkHttpClient()
) {

    companion object {
        /**
         * Connecting may take up to 12 s and each read may wait up to 15 s. Redirects are
         * followed, so a server address that redirects to another host still works.
         */
        private fun createDefaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        fun buildVodCategoriesUrl(dns: String, username: String, password: String): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty()) return null
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            // addPathSegment and addQueryParameter percent-encode their arguments, so credentials
            // containing '&' or '/' do not corrupt the query. Any builder failure falls through to
            // null.
            return try {
                baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_vod_categories")
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Uses the same validation as the categories URL. With no category, it builds the request
         * for the whole catalogue that fetchAllVodStreams uses.
         */
        fun buildVodStreamsUrl(dns: String, username: String, password: String, categoryId: String? = null): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty()) return null
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                val urlBuilder = baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_vod_streams")

                // A null or blank id leaves out category_id entirely rather than sending an empty
                // parameter. A non-blank id is trimmed, so " 12 " is sent as "12".
                if (!categoryId.isNullOrBlank()) {
                    urlBuilder.addQueryParameter("category_id", categoryId.trim())
                }

                urlBuilder.build().toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Unlike the other builders, this one also rejects a blank vodId, because the info action
         * has no meaning without it.
         */
        fun buildVodInfoUrl(dns: String, username: String, password: String, vodId: String): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty() || vodId.isBlank()) return null
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_vod_info")
                    .addQueryParameter("vod_id", vodId.trim())
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Builds a path of the form movie/username/password/streamId.ext under the server address,
         * not a player_api.php query. Credentials become path segments and are percent-encoded by
         * the builder.
         */
        fun buildVodStreamPlaybackUrl(
            dns: String,
            username: String,
            password: String,
            streamId: String,
            extension: String? = "mp4"
        ): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty() || streamId.isBlank()) return null
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            // Normalises the extension. Null, blank or "." all become "mp4", and ".mkv" becomes
            // "mkv".
            val safeExt = extension?.trim()?.removePrefix(".")?.ifBlank { "mp4" } ?: "mp4"
            // Only plain alphanumeric extensions are kept. For example "m3u8" passes, while
            // "ts?x=1" or "mp4 " after trimming with inner spaces fall back to "mp4", so the final
            // segment cannot carry extra path or query characters.
            val cleanExt = if (safeExt.matches(Regex("^[a-zA-Z0-9]+$"))) safeExt else "mp4"

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("movie")
                    .addPathSegment(username)
                    .addPathSegment(password)
                    .addPathSegment("$streamId.$cleanExt")
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A blank target or "ALL" matches every movie. Otherwise both ids are trimmed and compared
         * without regard to case, and a movie with a blank categoryId never matches a specific
         * target.
         */
        fun movieMatchesCategory(movie: VodMovie, targetCategoryId: String): Boolean {
            if (targetCategoryId.isBlank() || targetCategoryId == "ALL") return true
            if (movie.categoryId.isBlank()) return false
            return movie.categoryId.trim().equals(targetCategoryId.trim(), ignoreCase = true)
        }
    }

    /**
     * Invalid parameters are reported as AuthError rather than NetworkError, so the caller treats
     * bad credentials and a bad address the same way.
     */
    fun fetchVodCategories(dns: String, username: String, password: String): VodCategoriesResult {
        val requestUrl = buildVodCategoriesUrl(dns, username, password) ?: return VodCategoriesResult.AuthError(
            "Parâmetros da requisição inválidos"
        )

        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        return try {
            // use closes the response on every path. A return inside the lambda leaves
            // fetchVodCategories itself, because use is inline.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only 401 and 403 count as authentication failures. For example, a 500 or 404
                    // becomes a NetworkError that carries the status code.
                    return if (response.code == 401 || response.code == 403) {
                        VodCategoriesResult.AuthError("Autenticação recusada pelo servidor do provedor")
                    } else {
                        VodCategoriesResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}")
                    }
                }

                // The body can be read only once, and a missing body is treated like an empty one.
                // A blank reply counts as success with no categories, not as an error.
                val bodyStr = (response.body?.string() ?: "").trim()
                if (bodyStr.isBlank()) return VodCategoriesResult.Success(emptyList())

                // A reply that is not a JSON array, such as an object holding an error message, is
                // reported as malformed.
                val jsonArray = try {
                    JSONArray(bodyStr)
                } catch (e: JSONException) {
                    return VodCategoriesResult.NetworkError("Resposta de categorias VOD malformada retornada pelo servidor")
                }

                val categories = mutableListOf<XtreamCategorySummary>()
                for (i in 0 until jsonArray.length()) {
                    // Array elements that are not objects are skipped silently.
                    val item = jsonArray.optJSONObject(i) ?: continue
                    // Accepts either category_id/category_name or id/name. An entry is kept only
                    // if both an id and a name are non-blank after this fallback.
                    val id = item.optString("category_id").trim().ifBlank { item.optString("id").trim() }
                    val name = item.optString("category_name").trim().ifBlank { item.optString("name").trim() }
                    if (id.isNotBlank() && name.isNotBlank()) {
                        categories.add(XtreamCategorySummary(id = id, name = name))
                    }
                }

                VodCategoriesResult.Success(categories)
            }
        } catch (e: SocketTimeoutException) {
            VodCategoriesResult.NetworkError("Tempo limite de conexão excedido ao consultar categorias de Filmes")
        } catch (e: IOException) {
            VodCategoriesResult.NetworkError("Erro de conexão ao consultar categorias de Filmes no servidor")
        } catch (e: Exception) {
            VodCategoriesResult.NetworkError("Erro inesperado ao consultar categorias de Filmes")
        }
    }

    /**
     * categoryName is accepted but not used by this method. The result always carries the
     * requested categoryId, so the caller can match replies to requests.
     */
    fun fetchVodStreamsForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String = ""
    ): VodStreamsResult {
        // This check runs before building the URL. Without it, buildVodStreamsUrl would silently
        // drop the blank id and request the whole catalogue.
        if (categoryId.isBlank()) {
            return VodStreamsResult.AuthError("Categoria de Filmes não informada", categoryId = categoryId)
        }

        val requestUrl = buildVodStreamsUrl(dns, username, password, categoryId) ?: return VodStreamsResult.AuthError(
            "Parâmetros da requisição inválidos", categoryId = categoryId
        )

        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        // directMovies is null when the server sent an empty body. Errors return straight out of
        // the function, so only a parsed list or null reaches the filtering below.
        val directMovies = try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        VodStreamsResult.AuthError("Autenticação recusada pelo servidor do provedor", categoryId = categoryId)
                    } else {
                        VodStreamsResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}", categoryId = categoryId)
                    }
                }

                val bodyStr = (response.body?.string() ?: "").trim()
                if (bodyStr.isBlank()) {
                    // Null here leads to the full-catalogue fallback below instead of an empty
                    // success.
                    null // fallback direto
                } else {
                    val jsonArray = try {
                        JSONArray(bodyStr)
                    } catch (e: JSONException) {
                        return VodStreamsResult.NetworkError("Resposta de Filmes malformada retornada pelo servidor", categoryId = categoryId)
                    }
                    // Entries without their own category_id take the requested id, so they pass
                    // the filter that follows.
                    parseVodMoviesJsonArray(jsonArray, fallbackCategoryId = categoryId)
                }
            }
        } catch (e: SocketTimeoutException) {
            return VodStreamsResult.NetworkError("Tempo limite de conexão excedido ao consultar Filmes", categoryId = categoryId)
        } catch (e: IOException) {
            return VodStreamsResult.NetworkError("Erro de conexão ao consultar Filmes no servidor", categoryId = categoryId)
        } catch (e: Exception) {
            return VodStreamsResult.NetworkError("Erro inesperado ao consultar Filmes", categoryId = categoryId)
        }

        // Some servers ignore category_id and return everything, so the reply is filtered again
        // locally. If nothing matches, the code does not trust the direct reply and tries the full
        // catalogue.
        val filteredDirect = (directMovies ?: emptyList()).filter { movieMatchesCategory(it, categoryId) }
        if (filteredDirect.isNotEmpty()) {
            return VodStreamsResult.Success(filteredDirect, categoryId = categoryId)
        }

        // Fallback: catálogo completo com filtro local por categoria
        val allStreamsResult = fetchAllVodStreams(dns, username, password)
        // A failed fallback is reported as an empty success, not an error. The caller therefore
        // cannot tell a failed download from an empty category.
        return if (allStreamsResult is VodStreamsResult.Success) {
            val filteredLocal = allStreamsResult.movies.filter { movieMatchesCategory(it, categoryId) }
            VodStreamsResult.Success(filteredLocal, categoryId = categoryId)
        } else {
            VodStreamsResult.Success(emptyList(), categoryId = categoryId)
        }
    }

    /**
     * Results are tagged with categoryId "ALL", the same sentinel that movieMatchesCategory treats
     * as matching everything.
     */
    fun fetchAllVodStreams(dns: String, username: String, password: String): VodStreamsResult {
        val requestUrl = buildVodStreamsUrl(dns, username, password, null) ?: return VodStreamsResult.AuthError(
            "Parâmetros da requisição inválidos", categoryId = "ALL"
        )

        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        VodStreamsResult.AuthError("Autenticação recusada pelo servidor do provedor", categoryId = "ALL")
                    } else {
                        VodStreamsResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}", categoryId = "ALL")
                    }
                }

                val bodyStr = (response.body?.string() ?: "").trim()
                // An empty body means an empty catalogue, not a failure.
                if (bodyStr.isBlank()) return VodStreamsResult.Success(emptyList(), categoryId = "ALL")

                val jsonArray = try {
                    JSONArray(bodyStr)
                } catch (e: JSONException) {
                    return VodStreamsResult.NetworkError("Resposta de Filmes malformada retornada pelo servidor", categoryId = "ALL")
                }

                // Movies without a category_id are tagged "ALL". movieMatchesCategory will not
                // match them to any specific category later.
                val movies = parseVodMoviesJsonArray(jsonArray, fallbackCategoryId = "ALL")
                VodStreamsResult.Success(movies, categoryId = "ALL")
            }
        } catch (e: SocketTimeoutException) {
            VodStreamsResult.NetworkError("Tempo limite de conexão excedido ao consultar catálogo de Filmes", categoryId = "ALL")
        } catch (e: IOException) {
            VodStreamsResult.NetworkError("Erro de conexão ao consultar catálogo de Filmes no servidor", categoryId = "ALL")
        } catch (e: Exception) {
            VodStreamsResult.NetworkError("Erro inesperado ao consultar catálogo de Filmes", categoryId = "ALL")
        }
    }

    /**
     * Every failure collapses into one Error type with a message. No difference is made between
     * authentication and network problems here.
     */
    fun fetchVodDetails(dns: String, username: String, password: String, vodId: String): VodDetailsResult {
        if (vodId.isBlank()) {
            return VodDetailsResult.Error("Identificador do filme não informado")
        }

        val requestUrl = buildVodInfoUrl(dns, username, password, vodId)
            ?: return VodDetailsResult.Error("Parâmetros da requisição de detalhes inválidos")

        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status, including 401/403, returns this generic error.
                    return VodDetailsResult.Error("Servidor retornou erro HTTP ${response.code} ao carregar detalhes")
                }

                val bodyStr = (response.body?.string() ?: "").trim()
                // Some servers answer "[]" for an unknown id. That reply is caught here, because
                // JSONObject would reject it anyway but with a less specific message.
                if (bodyStr.isBlank() || bodyStr == "[]") {
                    return VodDetailsResult.Error("Nenhum detalhe retornado pelo servidor")
                }

                // Parsing happens inside use, while the response is still open, but the body
                // string has already been read.
                parseVodDetailsJson(bodyStr, vodId)
            }
        } catch (e: SocketTimeoutException) {
            VodDetailsResult.Error("Tempo limite excedido ao consultar detalhes do filme")
        } catch (e: IOException) {
            VodDetailsResult.Error("Erro de conexão ao consultar detalhes do filme")
        } catch (e: Exception) {
            VodDetailsResult.Error("Erro inesperado ao consultar detalhes do filme")
        }
    }

    /**
     * Takes its values from three possible places in the reply: the "info" object, the
     * "movie_data" object and the top-level object. This lets it accept several reply layouts.
     */
    private fun parseVodDetailsJson(rawBody: String, vodId: String): VodDetailsResult {
        return try {
            val rootObj = JSONObject(rawBody)
            
            // Acha o objeto principal de dados: root["info"], root["movie_data"] ou raiz direta
            val movieDataObj = rootObj.optJSONObject("movie_data")
            // If "info" is missing, movie_data is used first, then the top level. In that case the
            // same object may appear twice in getSafeString's list, which only repeats a lookup.
            val infoObj = rootObj.optJSONObject("info") ?: movieDataObj ?: rootObj

            // The title always has a value. With no name or title found and vodId "42", it becomes
            // "Filme 42".
            val name = getSafeString(infoObj, movieDataObj, rootObj, "name", "title") ?: "Filme $vodId"
            val movieImage = getSafeString(infoObj, movieDataObj, rootObj, "movie_image", "stream_icon", "cover")
            val backdropPath = getSafeString(infoObj, movieDataObj, rootObj, "backdrop_path", "backdrop", "cover_big")
            val plot = getSafeString(infoObj, movieDataObj, rootObj, "plot", "description")
            val cast = getSafeString(infoObj, movieDataObj, rootObj, "cast", "actors")
            val director = getSafeString(infoObj, movieDataObj, rootObj, "director")
            val genre = getSafeString(infoObj, movieDataObj, rootObj, "genre")
            val releaseDate = getSafeString(infoObj, movieDataObj, rootObj, "releaseDate", "release_date", "releasedate")
            // Either key may supply the duration, so the value may be a formatted time or a number
            // of seconds, stored as whatever text the server sent.
            val duration = getSafeString(infoObj, movieDataObj, rootObj, "duration", "duration_secs")
            val rating = getSafeString(infoObj, movieDataObj, rootObj, "rating")
            val ageRating = getSafeString(infoObj, movieDataObj, rootObj, "age_rating", "age", "mpaa")
            val containerExtension = getSafeString(infoObj, movieDataObj, rootObj, "container_extension", "extension")

            VodDetailsResult.Success(
                details = VodDetails(
                    streamId = vodId,
                    title = name,
                    movieImage = movieImage,
                    backdrop = backdropPath,
                    plot = plot,
                    cast = cast,
                    director = director,
                    genre = genre,
                    releaseDate = releaseDate,
                    duration = duration,
                    rating = rating,
                    ageRating = ageRating,
                    containerExtension = containerExtension
                )
            )
        } catch (e: Exception) {
            // Also catches a body that is not a JSON object, such as an array or HTML, because
            // JSONObject's constructor throws for those.
            VodDetailsResult.Error("Resposta de detalhes em formato incompatível")
        }
    }

    /**
     * Skips non-object elements and any entry lacking a stream id or name. Both fields accept an
     * alternative key: vod_id for the id and title for the name.
     */
    private fun parseVodMoviesJsonArray(jsonArray: JSONArray, fallbackCategoryId: String): List<VodMovie> {
        val movies = mutableListOf<VodMovie>()

        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(i) ?: continue

            val streamId = item.optString("stream_id").trim().ifBlank { item.optString("vod_id").trim() }
            val name = item.optString("name").trim().ifBlank { item.optString("title").trim() }

            if (streamId.isNotBlank() && name.isNotBlank()) {
                // The poster comes from stream_icon if that is non-blank, otherwise from cover,
                // otherwise it is null.
                val icon = item.optString("stream_icon").trim().takeIf { it.isNotBlank() }
                    ?: item.optString("cover").trim().takeIf { it.isNotBlank() }
                
                // The rating stays as text, because servers may send it as a string or a number.
                // optString turns either into text.
                val rating = item.optString("rating").trim().takeIf { it.isNotBlank() }
                // A missing, non-numeric, zero or negative rating_5based becomes null, so 0.0
                // never means "rated zero".
                val rating5based = item.optDouble("rating_5based", 0.0).takeIf { it > 0.0 }
                // Defaults to "mp4", matching the default extension in buildVodStreamPlaybackUrl.
                val containerExtension = item.optString("container_extension").trim().ifBlank { "mp4" }
                val categoryId = item.optString("category_id").trim().ifBlank { fallbackCategoryId }
                val added = item.optString("added").trim().takeIf { it.isNotBlank() }

                movies.add(
                    VodMovie(
                        streamId = streamId,
                        name = name,
                        streamIcon = icon,
                        rating = rating,
                        rating5based = rating5based,
                        containerExtension = containerExtension,
                        categoryId = categoryId,
                        added = added
                    )
                )
            }
        }

        return movies
    }

    /**
     * Keys are the outer loop, so key priority beats object priority. With keys "name" and
     * "title", a "name" in the top-level object wins over a "title" in info. Nulls in the object
     * list are dropped, and null is returned when no key gives a usable value.
     */
    private fun getSafeString(infoObj: JSONObject?, movieDataObj: JSONObject?, rootObj: JSONObject?, vararg keys: String): String? {
        val targetObjects = listOfNotNull(infoObj, movieDataObj, rootObj)
        for (key in keys) {
            for (target in targetObjects) {
                // Skips JSON null, and also the literal text "null", which optString can return
                // for some values.
                if (target.has(key) && !target.isNull(key)) {
                    val value = target.optString(key).trim()
                    if (value.isNotBlank() && value != "null") {
                        return value
                    }
                }
            }
        }
        // Callers supply their own defaults when this returns null, as the title lookup does.
        return null
    }
}
