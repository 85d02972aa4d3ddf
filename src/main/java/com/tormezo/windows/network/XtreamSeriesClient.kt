/*
 * Fetches series categories, series lists, per-series season and episode details, and episode
 * playback URLs from a player_api.php endpoint, mapping the JSON replies into model result types.
 * Each fetch builds its URL with a companion builder, where a null URL becomes an error result. It
 * then sends a blocking GET through the shared OkHttpClient with a fixed User-Agent and parses the
 * body while the response is still open. The list fetches map HTTP 401/403 to AuthError and other
 * non-2xx codes to NetworkError. fetchSeriesForCategory falls back to fetchAllSeries and filters
 * locally with seriesMatchesCategory when the category request yields nothing usable.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.EpisodeItem
import com.tormezo.windows.model.SeasonItem
import com.tormezo.windows.model.SeriesCategoriesResult
import com.tormezo.windows.model.SeriesDetails
import com.tormezo.windows.model.SeriesDetailsResult
import com.tormezo.windows.model.SeriesItem
import com.tormezo.windows.model.SeriesStreamsResult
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
 * Holds no mutable state of its own beyond the injected client, so one instance can serve repeated
 * calls; tests or callers can pass their own OkHttpClient instead of the companion default.
 */
class XtreamSeriesClient(
    private val client: OkHttpClient = createDefaultOkHttpClient()
) {
    /**
     * Blocks until the whole body is read; a null URL from the builder is reported as AuthError
     * even though it means bad input rather than a rejected login.
     */
    fun fetchSeriesCategories(dns: String, username: String, password: String): SeriesCategoriesResult {
        val url = buildSeriesCategoriesUrl(dns, username, password) ?: return SeriesCategoriesResult.AuthError("Parâmetros da requisição inválidos")

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        // SocketTimeoutException is a subclass of IOException, so its catch must stay ahead of the
        // IOException one or the timeout message would never be produced.
        return try {
            // use is inline, so each return inside the lambda leaves fetchSeriesCategories itself
            // while use still closes the response.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        SeriesCategoriesResult.AuthError("Autenticação recusada pelo servidor do provedor")
                    } else {
                        SeriesCategoriesResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}")
                    }
                }

                // Reads the entire body into memory; a missing body is treated the same as an
                // empty one.
                val rawBody = response.body?.string() ?: ""
                val trimmed = rawBody.trim()

                // An empty reply counts as a provider with no series categories, not as an error.
                if (trimmed.isBlank()) {
                    return SeriesCategoriesResult.Success(emptyList())
                }

                // Any body that is not a JSON array, including a JSON object, ends up here as a
                // malformed reply.
                val jsonArray = try {
                    JSONArray(trimmed)
                } catch (e: JSONException) {
                    return SeriesCategoriesResult.NetworkError("Resposta de categorias de Séries malformada retornada pelo servidor")
                }

                val categories = ArrayList<XtreamCategorySummary>()
                for (i in 0 until jsonArray.length()) {
                    // Array entries that are not objects are skipped silently.
                    val item = jsonArray.optJSONObject(i) ?: continue
                    // Prefers category_id and category_name, else id and name; for example
                    // {"id":"7","name":"Drama"} yields the category ("7", "Drama"), while an entry
                    // lacking either value is dropped.
                    val catId = item.optString("category_id").trim().ifBlank { item.optString("id").trim() }
                    val catName = item.optString("category_name").trim().ifBlank { item.optString("name").trim() }

                    if (catId.isNotBlank() && catName.isNotBlank()) {
                        categories.add(XtreamCategorySummary(catId, catName))
                    }
                }

                SeriesCategoriesResult.Success(categories)
            }
        } catch (e: SocketTimeoutException) {
            SeriesCategoriesResult.NetworkError("Tempo limite de conexão excedido ao consultar categorias de Séries")
        } catch (e: IOException) {
            SeriesCategoriesResult.NetworkError("Erro de conexão ao consultar categorias de Séries no servidor")
        } catch (e: Exception) {
            SeriesCategoriesResult.NetworkError("Erro inesperado ao consultar categorias de Séries")
        }
    }

    /**
     * Requests one category and keeps only items whose category matches it; an empty body or an
     * empty filtered list triggers a second request for the full catalogue.
     */
    fun fetchSeriesForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String = ""
    ): SeriesStreamsResult {
        // The blank id is echoed back in the result so the caller can tell which request failed.
        if (categoryId.isBlank()) {
            return SeriesStreamsResult.AuthError("Categoria de Séries não informada", categoryId)
        }

        val url = buildSeriesUrl(dns, username, password, categoryId) ?: return SeriesStreamsResult.AuthError("Parâmetros da requisição inválidos", categoryId)

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        // The fallback is decided inside the response block but run after it, so the first
        // response is closed before the second request starts.
        var fallbackNeeded = false
        var directList: List<SeriesItem>? = null

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        SeriesStreamsResult.AuthError("Autenticação recusada pelo servidor do provedor", categoryId)
                    } else {
                        SeriesStreamsResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}", categoryId)
                    }
                }

                val rawBody = response.body?.string() ?: ""
                val trimmed = rawBody.trim()

                // A blank body here triggers the fallback rather than returning an empty success.
                if (trimmed.isBlank()) {
                    fallbackNeeded = true
                } else {
                    val jsonArray = try {
                        JSONArray(trimmed)
                    } catch (e: JSONException) {
                        return SeriesStreamsResult.NetworkError("Resposta de Séries malformada retornada pelo servidor", categoryId)
                    }

                    // Items lacking category_id inherit the requested id and so pass the filter;
                    // for a request for "12", an item tagged "5" is dropped and an untagged one is
                    // kept.
                    val parsed = parseSeriesJsonArray(jsonArray, categoryId)
                    val filteredList = parsed.filter { seriesMatchesCategory(it, categoryId) }
                    directList = filteredList
                    // Covers servers that return the whole catalogue regardless of category_id and
                    // tag none of it with the requested category.
                    if (filteredList.isEmpty()) {
                        fallbackNeeded = true
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            return SeriesStreamsResult.NetworkError("Tempo limite de conexão excedido ao consultar Séries", categoryId)
        } catch (e: IOException) {
            return SeriesStreamsResult.NetworkError("Erro de conexão ao consultar Séries no servidor", categoryId)
        } catch (e: Exception) {
            return SeriesStreamsResult.NetworkError("Erro inesperado ao consultar Séries", categoryId)
        }

        // Some providers ignore category_id; fall back to the full catalogue and filter locally
        if (fallbackNeeded) {
            // Runs outside the try above, so its network errors are handled inside fetchAllSeries.
            // Items parsed there without category_id are tagged "ALL", which never equals a real
            // target id, so untagged items are dropped in this path.
            val fallbackResult = fetchAllSeries(dns, username, password)
            // Any failure of the full-catalogue request, including an authentication error, is
            // returned as an empty success for the requested category.
            return if (fallbackResult is SeriesStreamsResult.Success) {
                val filteredFallback = fallbackResult.seriesList.filter { seriesMatchesCategory(it, categoryId) }
                SeriesStreamsResult.Success(filteredFallback, categoryId)
            } else {
                SeriesStreamsResult.Success(emptyList(), categoryId)
            }
        }

        // Reached only when the direct list was parsed and non-empty.
        return SeriesStreamsResult.Success(directList ?: emptyList(), categoryId)
    }

    /**
     * Omits category_id from the query; "ALL" serves both as the result tag and as the category
     * given to items that carry none.
     */
    fun fetchAllSeries(dns: String, username: String, password: String): SeriesStreamsResult {
        val url = buildSeriesUrl(dns, username, password) ?: return SeriesStreamsResult.AuthError("Parâmetros da requisição inválidos", "ALL")

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return if (response.code == 401 || response.code == 403) {
                        SeriesStreamsResult.AuthError("Autenticação recusada pelo servidor do provedor", "ALL")
                    } else {
                        SeriesStreamsResult.NetworkError("Servidor do provedor retornou erro HTTP ${response.code}", "ALL")
                    }
                }

                val rawBody = response.body?.string() ?: ""
                val trimmed = rawBody.trim()

                if (trimmed.isBlank()) {
                    return SeriesStreamsResult.Success(emptyList(), "ALL")
                }

                val jsonArray = try {
                    JSONArray(trimmed)
                } catch (e: JSONException) {
                    return SeriesStreamsResult.NetworkError("Resposta de Séries malformada retornada pelo servidor", "ALL")
                }

                val list = parseSeriesJsonArray(jsonArray, "ALL")
                SeriesStreamsResult.Success(list, "ALL")
            }
        } catch (e: SocketTimeoutException) {
            SeriesStreamsResult.NetworkError("Tempo limite de conexão excedido ao consultar catálogo de Séries", "ALL")
        } catch (e: IOException) {
            SeriesStreamsResult.NetworkError("Erro de conexão ao consultar catálogo de Séries no servidor", "ALL")
        } catch (e: Exception) {
            SeriesStreamsResult.NetworkError("Erro inesperado ao consultar catálogo de Séries", "ALL")
        }
    }

    /**
     * Unlike the list fetches, every non-2xx code, 401 and 403 included, becomes a generic Error
     * here.
     */
    fun fetchSeriesDetails(dns: String, username: String, password: String, seriesId: String): SeriesDetailsResult {
        if (seriesId.isBlank()) {
            return SeriesDetailsResult.Error("Identificador da série não informado")
        }

        val url = buildSeriesInfoUrl(dns, username, password, seriesId)
            ?: return SeriesDetailsResult.Error("Parâmetros da requisição de detalhes inválidos")

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return SeriesDetailsResult.Error("Servidor retornou erro HTTP ${response.code} ao carregar episódios")
                }

                val rawBody = response.body?.string() ?: ""
                val trimmed = rawBody.trim()

                // An empty JSON array means the server has nothing for this id; any other array is
                // later rejected by the parser's object check.
                if (trimmed.isBlank() || trimmed == "[]") {
                    return SeriesDetailsResult.Error("Nenhum detalhe ou episódio retornado pelo servidor")
                }

                // The body is already a trimmed string, so parsing does not depend on the open
                // response.
                parseSeriesDetailsJson(trimmed, seriesId)
            }
        } catch (e: SocketTimeoutException) {
            SeriesDetailsResult.Error("Tempo limite excedido ao consultar episódios da série")
        } catch (e: IOException) {
            SeriesDetailsResult.Error("Erro de conexão ao consultar episódios da série")
        } catch (e: Exception) {
            SeriesDetailsResult.Error("Erro inesperado ao consultar episódios da série")
        }
    }

    /**
     * Accepts a JSON object with optional info, episodes and seasons members; any exception while
     * parsing becomes the same format error.
     */
    private fun parseSeriesDetailsJson(rawBody: String, seriesId: String): SeriesDetailsResult {
        return try {
            // The caller has trimmed the text, so a leading "{" reliably marks a JSON object.
            if (!rawBody.startsWith("{")) {
                return SeriesDetailsResult.Error("Resposta de detalhes em formato incompatível")
            }

            val root = JSONObject(rawBody)
            val infoObj = root.optJSONObject("info")

            // Falls back from name to title, then to a generated label; with no info object and
            // series id "42", the title becomes "Série 42".
            val name = infoObj?.optString("name")?.ifBlank { infoObj.optString("title") }?.trim()?.ifBlank { "Série $seriesId" } ?: "Série $seriesId"
            // Uses cover, else stream_icon, and drops blank values and the literal text "null".
            val cover = infoObj?.optString("cover")?.ifBlank { infoObj.optString("stream_icon") }?.trim().let { if (it.isNullOrBlank() || it == "null") null else it }
            val backdrop = infoObj?.optString("backdrop_path")?.ifBlank { infoObj.optString("backdrop") }?.trim().let { if (it.isNullOrBlank() || it == "null") null else it }
            val plot = infoObj?.optString("plot")?.trim()?.let { if (it.isBlank()) null else it }
            val rating = infoObj?.optString("rating")?.trim()?.let { if (it.isBlank()) null else it }
            val genre = infoObj?.optString("genre")?.trim()?.let { if (it.isBlank()) null else it }
            val releaseDate = infoObj?.optString("releaseDate")?.ifBlank { infoObj.optString("release_date") }?.trim()?.let { if (it.isBlank()) null else it }

            // Season number to its episodes; this same mutable map is returned as episodesBySeason
            // and also feeds the season counts below.
            val episodesMap = mutableMapOf<Int, MutableList<EpisodeItem>>()
            val episodesObj = root.optJSONObject("episodes")

            // Two episode layouts are handled: an object keyed by season number, or a flat array
            // where each episode names its own season.
            if (episodesObj != null) {
                val seasonKeys = episodesObj.keys()
                while (seasonKeys.hasNext()) {
                    val seasonKey = seasonKeys.next()
                    // Non-numeric season keys are skipped entirely.
                    val seasonNum = seasonKey.toIntOrNull() ?: continue
                    val epsArray = episodesObj.optJSONArray(seasonKey) ?: continue

                    // The entry is created before any episode is parsed, so a season whose
                    // episodes all lack ids still appears with an empty list.
                    val seasonEpisodes = episodesMap.getOrPut(seasonNum) { mutableListOf() }
                    for (i in 0 until epsArray.length()) {
                        val epObj = epsArray.optJSONObject(i) ?: continue
                        parseSingleEpisodeObject(epObj, seasonNum)?.let { seasonEpisodes.add(it) }
                    }
                }
            } else {
                val episodesArr = root.optJSONArray("episodes")
                if (episodesArr != null) {
                    for (i in 0 until episodesArr.length()) {
                        val epObj = episodesArr.optJSONObject(i) ?: continue
                        // Uses season, else season_num, else 1; an episode carrying neither lands
                        // in season 1.
                        val seasonNum = epObj.optInt("season", epObj.optInt("season_num", 1))
                        // In the flat layout a season entry is created only once one of its
                        // episodes parses successfully.
                        parseSingleEpisodeObject(epObj, seasonNum)?.let {
                            episodesMap.getOrPut(seasonNum) { mutableListOf() }.add(it)
                        }
                    }
                }
            }

            // Orders each season by episode number; the sort is stable, so episodes with equal
            // numbers keep the server's order.
            episodesMap.forEach { (_, eps) -> eps.sortBy { it.episodeNum } }

            val seasonsList = mutableListOf<SeasonItem>()
            // A non-empty seasons array takes priority over deriving seasons from the episode map.
            val seasonsArr = root.optJSONArray("seasons")

            if (seasonsArr != null && seasonsArr.length() > 0) {
                for (i in 0 until seasonsArr.length()) {
                    val sObj = seasonsArr.optJSONObject(i) ?: continue
                    // Uses season_number, else season, else the one-based position; a third entry
                    // with neither field becomes season 3.
                    val sNum = sObj.optInt("season_number", sObj.optInt("season", i + 1))
                    val sName = sObj.optString("name").ifBlank { if (sNum == 0) "Especiais" else "Temporada $sNum" }
                    // Prefers the server's episode_count and only counts parsed episodes when that
                    // field is absent.
                    val epCount = sObj.optInt("episode_count", episodesMap[sNum]?.size ?: 0)
                    // A blank or "null" season cover falls back to the series cover, which may
                    // itself be null.
                    val sCover = sObj.optString("cover").trim().let { if (it.isBlank() || it == "null") cover else it }
                    val airDate = sObj.optString("air_date").let { if (it.isBlank()) null else it }

                    seasonsList.add(SeasonItem(sNum, sName, epCount, airDate, sCover))
                }
            }

            // Only when no seasons array was usable is one season built per episode-map key, in
            // ascending order. With a seasons array, seasons missing from it stay only in
            // episodesBySeason.
            if (seasonsList.isEmpty() && episodesMap.isNotEmpty()) {
                episodesMap.keys.sorted().forEach { sNum ->
                    seasonsList.add(SeasonItem(sNum, if (sNum == 0) "Especiais" else "Temporada $sNum", episodesMap[sNum]?.size ?: 0, null, cover))
                }
            }

            val details = SeriesDetails(
                seriesId = seriesId,
                title = name,
                cover = cover,
                backdrop = backdrop,
                plot = plot,
                rating = rating,
                genre = genre,
                releaseDate = releaseDate,
                // Specials (season 0) are listed last
                seasons = seasonsList.sortedBy { if (it.seasonNumber == 0) 999 else it.seasonNumber },
                episodesBySeason = episodesMap
            )

            SeriesDetailsResult.Success(details)
        } catch (e: Exception) {
            SeriesDetailsResult.Error("Resposta de detalhes em formato incompatível")
        }
    }

    /**
     * Returns null when neither id nor episode_id is present, so such episodes are dropped by both
     * callers; the season always comes from the caller.
     */
    private fun parseSingleEpisodeObject(obj: JSONObject, fallbackSeasonNum: Int): EpisodeItem? {
        val id = obj.optString("id").ifBlank { obj.optString("episode_id") }.trim()
        if (id.isBlank()) return null

        // Uses episode_num, else episode, else 1; the title falls back to "Episódio" followed by
        // that number.
        val episodeNum = obj.optInt("episode_num", obj.optInt("episode", 1))
        val title = obj.optString("title").ifBlank { obj.optString("name") }.trim().ifBlank { "Episódio $episodeNum" }
        // An absent container_extension defaults to mkv, matching the default of the playback URL
        // builder.
        val extension = obj.optString("container_extension").ifBlank { "mkv" }.trim()

        val infoObj = obj.optJSONObject("info")
        // The top-level fallbacks on this and the next four lines apply only when an info object
        // exists; without info, all five fields are null.
        val plot = infoObj?.optString("plot")?.ifBlank { obj.optString("plot") }?.trim()?.let { if (it.isBlank()) null else it }
        val cover = infoObj?.optString("movie_image")?.ifBlank { obj.optString("cover") }?.trim().let { if (it.isNullOrBlank() || it == "null") null else it }
        val duration = infoObj?.optString("duration")?.ifBlank { obj.optString("duration") }?.trim()?.let { if (it.isBlank()) null else it }
        val rating = infoObj?.optString("rating")?.ifBlank { obj.optString("rating") }?.trim()?.let { if (it.isBlank()) null else it }
        val releaseDate = infoObj?.optString("release_date")?.ifBlank { obj.optString("releaseDate") }?.trim()?.let { if (it.isBlank()) null else it }

        return EpisodeItem(
            id = id,
            episodeNum = episodeNum,
            seasonNum = fallbackSeasonNum,
            title = title,
            containerExtension = extension,
            plot = plot,
            image = cover,
            duration = duration,
            rating = rating,
            releaseDate = releaseDate
        )
    }

    /**
     * Keeps only objects that have both an id (series_id or id) and a name (name or title), in
     * array order.
     */
    private fun parseSeriesJsonArray(jsonArray: JSONArray, fallbackCategoryId: String): List<SeriesItem> {
        val results = ArrayList<SeriesItem>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue

            val id = obj.optString("series_id").trim().ifBlank { obj.optString("id").trim() }
            val name = obj.optString("name").trim().ifBlank { obj.optString("title").trim() }

            if (id.isNotBlank() && name.isNotBlank()) {
                // Uses cover, else stream_icon, else null; unlike the details parser, the literal
                // text "null" is kept.
                val cover = obj.optString("cover").trim().ifBlank { obj.optString("stream_icon").trim().takeIf { it.isNotBlank() } }
                val plot = obj.optString("plot").trim().let { if (it.isBlank()) null else it }
                val rating = obj.optString("rating").trim().let { if (it.isBlank()) null else it }
                // A missing, zero or negative rating_5based becomes null.
                val rating5based = obj.optDouble("rating_5based", 0.0).let { if (it > 0.0) it else null }
                val genre = obj.optString("genre").trim().let { if (it.isBlank()) null else it }
                val releaseDate = obj.optString("releaseDate").trim().ifBlank {
                    obj.optString("release_date").trim().let { if (it.isBlank()) null else it }
                }
                // Items without category_id take the caller's id, which seriesMatchesCategory then
                // compares against the target.
                val categoryId = obj.optString("category_id").trim().ifBlank { fallbackCategoryId }
                val lastModified = obj.optString("last_modified").trim().let { if (it.isBlank()) null else it }

                results.add(
                    SeriesItem(
                        seriesId = id,
                        name = name,
                        cover = cover,
                        plot = plot,
                        rating = rating,
                        rating5based = rating5based,
                        genre = genre,
                        releaseDate = releaseDate,
                        categoryId = categoryId,
                        lastModified = lastModified
                    )
                )
            }
        }
        return results
    }

    /**
     * The URL builders and the category matcher need no instance, so other code can call them
     * directly.
     */
    companion object {
        /**
         * The read timeout applies while a large catalogue body is being read; an expiry surfaces
         * as the SocketTimeoutException caught by each fetch.
         */
        private fun createDefaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        /**
         * Username and password only need to be non-empty, so whitespace-only values pass, while
         * dns must contain more than whitespace.
         */
        fun buildSeriesCategoriesUrl(dns: String, username: String, password: String): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty()) return null

            // The text must parse as a full http or https URL; a bare host such as "host:8080"
            // without a scheme yields null.
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null

            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_series_categories")
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The category filter is optional; a null or blank categoryId builds the full-catalogue
         * request used by fetchAllSeries.
         */
        fun buildSeriesUrl(dns: String, username: String, password: String, categoryId: String? = null): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty()) return null

            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null

            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                val urlBuilder = baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_series")

                if (!categoryId.isNullOrBlank()) {
                    urlBuilder.addQueryParameter("category_id", categoryId.trim())
                }

                urlBuilder.build().toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Requires a non-blank series id, which is trimmed before it is added as series_id.
         */
        fun buildSeriesInfoUrl(dns: String, username: String, password: String, seriesId: String): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty() || seriesId.isBlank()) return null

            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null

            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_series_info")
                    .addQueryParameter("series_id", seriesId.trim())
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Builds /series/<username>/<password>/<episodeId>.<extension> under the base URL;
         * addPathSegment encodes each credential as a single path segment.
         */
        fun buildSeriesStreamPlaybackUrl(dns: String, username: String, password: String, episodeId: String, extension: String? = "mkv"): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty() || episodeId.isBlank()) return null

            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null

            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            val cleanEpisodeId = episodeId.trim()
            if (cleanEpisodeId.isEmpty()) return null

            // A leading dot is stripped and null or blank falls back to mkv; ".MP4 " becomes
            // "MP4", while a value with other characters, such as "ts?x", makes the whole function
            // return null.
            val cleanExtension = extension?.trim()?.removePrefix(".").let {
                if (it.isNullOrBlank()) "mkv" else if (it.matches(Regex("^[a-zA-Z0-9]+$"))) it else return null
            }

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("series")
                    .addPathSegment(username)
                    .addPathSegment(password)
                    .addPathSegment("$cleanEpisodeId.$cleanExtension")
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * A blank or "ALL" target matches every series; otherwise the ids are compared trimmed and
         * ignoring case, so " 12" matches "12", and a series with no category never matches.
         */
        fun seriesMatchesCategory(series: SeriesItem, targetCategoryId: String): Boolean {
            if (targetCategoryId.isBlank() || targetCategoryId == "ALL") return true
            if (series.categoryId.isBlank()) return false
            return series.categoryId.trim().equals(targetCategoryId.trim(), ignoreCase = true)
        }
    }
}
