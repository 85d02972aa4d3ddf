/*
 * Tests create the server, give its url to the API client or to list DNS fields, edit the public
 * catalog lists, and close it when done. Every request goes through answer. answer parses the
 * query, routes by path, and writes the status and body. playerApi checks the credentials first,
 * then a failing category, then picks the reply by action. Catalog entries are JSONObjects built
 * by the companion helpers, and JSONArray serialises them straight into the reply.
 */
package com.tormezo.windows.testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tormezo.windows.model.DeviceListModel
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

/**
 * A local Xtream-style panel for tests: player_api.php answers from the request (credentials,
 * action, category_id, ids, the clock for the EPG) over the catalog below, which tests may change.
 * Wrong credentials get HTTP 401 as from the stand-in in stubs/, [failingCategoryIds] HTTP 500.
 * The admin API endpoints answer [deviceStatus] and [adminLists] to any device.
 */
class PanelTestServer(val username: String = "teste", val password: String = "senha") : AutoCloseable {
    /**
     * These only apply to requests that already passed the credential check.
     */
    val failingCategoryIds = mutableSetOf<String>()
    /**
     * Both admin endpoints send this as their status.
     */
    var deviceStatus = "active"

    val liveCategories = mutableListOf(category("1", "Notícias"), category("2", "Esportes"))
    val liveStreams = mutableListOf(
        item("stream_id", 101, "Canal Um", "1"), item("stream_id", 102, "Canal Dois", "1"), item("stream_id", 201, "Esporte Mais", "2")
    )
    val vodCategories = mutableListOf(category("10", "Ação"), category("11", "Comédia"))
    val vodStreams = mutableListOf(
        item("stream_id", 501, "Filme Um", "10").put("container_extension", "mp4").put("added", "1700000000"),
        item("stream_id", 502, "Filme Dois", "11").put("container_extension", "mkv").put("added", "1700000100")
    )
    val seriesCategories = mutableListOf(category("20", "Drama"))
    val series = mutableListOf(item("series_id", 701, "Série Um", "20").put("last_modified", "1700000200"))

    /**
     * Port 0 gives a free port, exposed through url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /**
     * This is declared after server because list() reads url. Declared earlier, server would still
     * be null during initialisation.
     */
    val adminLists = mutableListOf(list())

    init {
        // finally closes the exchange even if answer throws, so the client is not left waiting.
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** A list on this panel, as the admin API would send it. */
    fun list(id: String = "l1", password: String = this.password) =
        DeviceListModel(id, "Lista $id", "Painel de teste", dns = url, username = username, password = password)

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        // Parts without "=" are dropped, and only values are URL-decoded. For repeated keys,
        // associate keeps the last one. For example "action=get_live_streams&category_id=1" gives
        // two entries.
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (code, body) = when (exchange.requestURI.path) {
            "/api/public/device-status" -> 200 to JSONObject().put("status", deviceStatus).toString()
            "/api/public/device-lists" -> 200 to JSONObject().put("status", deviceStatus).put("lists", adminLists.map {
                // Admin lists carry only these five fields, so they have no status, order or
                // expiry.
                mapOf("id" to it.id, "title" to it.title, "dns" to it.dns, "username" to it.username, "password" to it.password)
            }).toString()
            "/player_api.php" -> playerApi(query)
            else -> 404 to ""
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // The body is skipped when empty, matching the -1 length sent above.
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun playerApi(query: Map<String, String>): Pair<Int, String> {
        // A missing parameter is null and never equals the configured values.
        if (query["username"] != username || query["password"] != password) {
            return 401 to """{"user_info":{"auth":0}}"""
        }
        val categoryId = query["category_id"]
        // An absent category_id is null and never in the set. The check runs before the action, so
        // it applies to any action with that category.
        if (categoryId in failingCategoryIds) return 500 to ""
        // With no category_id every item is returned. With "1", live streams give 101 and 102.
        fun inCategory(items: List<JSONObject>) = JSONArray(items.filter { categoryId == null || it.optString("category_id") == categoryId })
        return 200 to when (query["action"]) {
            "get_live_categories" -> JSONArray(liveCategories)
            "get_live_streams" -> inCategory(liveStreams)
            "get_vod_categories" -> JSONArray(vodCategories)
            "get_vod_streams" -> inCategory(vodStreams)
            "get_series_categories" -> JSONArray(seriesCategories)
            "get_series" -> inCategory(series)
            "get_short_epg" -> shortEpg()
            "get_vod_info" -> vodStreams.find { it.optString("stream_id") == query["vod_id"] }?.let { vodInfo(it) } ?: JSONArray()
            "get_series_info" -> series.find { it.optString("series_id") == query["series_id"] }?.let { seriesInfo(it) } ?: JSONArray()
            else -> JSONArray()
        }.toString()
    }

    // The program on now began 10 minutes ago, the next follows; the first title in Base64, as panels
    // send them, the second a plain word of four letters.
    private fun shortEpg(): JSONObject {
        // The EPG timestamps are in seconds.
        val now = System.currentTimeMillis() / 1000
        fun program(title: String, start: Long, stop: Long) =
            mapOf("title" to title, "start_timestamp" to "$start", "stop_timestamp" to "$stop")
        val jornal = Base64.getEncoder().encodeToString("Jornal".toByteArray())
        // The current program runs from now-600 to now+1200, and the next one from now+1200 to
        // now+3000.
        return JSONObject().put("epg_listings", listOf(program(jornal, now - 600, now + 1200), program("Copa", now + 1200, now + 3000)))
    }

    /**
     * Every movie reports the same duration and a plot built from its name.
     */
    private fun vodInfo(movie: JSONObject) = JSONObject().put("movie_data", movie)
        .put("info", mapOf("name" to movie.optString("name"), "plot" to "Sinopse de ${movie.optString("name")}", "duration" to "01:40:00"))

    // Two seasons of two episodes; episode ids are the series id, the season and the episode number.
    private fun seriesInfo(show: JSONObject): JSONObject {
        val id = show.optString("series_id")
        val episodes = JSONObject()
        // For series 701, season 2 episode 1 gets id "70121".
        for (season in 1..2) episodes.put("$season", (1..2).map {
            mapOf("id" to "$id$season$it", "episode_num" to it, "title" to "T$season E$it", "container_extension" to "mkv")
        })
        return JSONObject().put("info", mapOf("name" to show.optString("name"))).put("episodes", episodes)
    }

    companion object {
        fun category(id: String, name: String): JSONObject = JSONObject().put("category_id", id).put("category_name", name)
        /**
         * The id is stored as an Int, and the lookups above read it back through optString.
         */
        fun item(idKey: String, id: Int, name: String, categoryId: String): JSONObject =
            JSONObject().put(idKey, id).put("name", name).put("category_id", categoryId)
    }
}
