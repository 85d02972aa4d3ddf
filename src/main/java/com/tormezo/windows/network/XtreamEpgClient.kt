/*
 * Fetches the short EPG for one stream from a server's player_api.php endpoint and reduces it to a
 * current and a next program inside a ShortEpgFetchResult. fetchShortEpg checks its inputs, builds
 * the URL with buildShortEpgUrl and runs a blocking GET on the injected OkHttpClient. It maps
 * HTTP, timeout and I/O failures to Error results with Portuguese messages, then passes the
 * trimmed body to parseEpgJson. parseEpgJson turns each listing into an EpgProgram through
 * parseSingleEpgItem. The companion's stateless helpers decode Base64 text and render times as
 * HH:mm in the JVM's default zone.
 */
package com.tormezo.windows.network

import com.tormezo.windows.model.EpgProgram
import com.tormezo.windows.model.ShortEpgFetchResult
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * The OkHttpClient can be supplied to share a connection pool or to stub the network; otherwise a
 * client with the timeouts below is created for each instance.
 */
class XtreamEpgClient(
    private val client: OkHttpClient = createDefaultOkHttpClient()
) {

    companion object {
        /**
         * The 10 s connect and 12 s read timeouts surface as SocketTimeoutException, which
         * fetchShortEpg reports with its own message.
         */
        private fun createDefaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .followRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

        fun buildShortEpgUrl(dns: String, username: String, password: String, streamId: String, limit: Int = 2): String? {
            if (dns.isBlank() || username.isEmpty() || password.isEmpty() || streamId.isBlank()) return null
            val baseUrl = dns.trim().toHttpUrlOrNull() ?: return null
            if (baseUrl.scheme != "http" && baseUrl.scheme != "https") return null

            return try {
                baseUrl.newBuilder()
                    .addPathSegment("player_api.php")
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .addQueryParameter("action", "get_short_epg")
                    .addQueryParameter("stream_id", streamId.trim())
                    .addQueryParameter("limit", limit.toString())
                    .build()
                    .toString()
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns "" for null or blank input and otherwise the trimmed text, replaced by its
         * decoded form only when decoding succeeds and passes validation. "SGVsbG8=" becomes
         * "Hello", while "Jornal Nacional" fails the character check and is returned unchanged.
         */
        fun decodeBase64IfNeeded(raw: String?): String {
            if (raw == null || raw.isBlank()) return ""
            val trimmed = raw.trim()

            // Looks like Base64: length a multiple of 4, no spaces, only Base64 alphabet characters
            val isBase64Length = trimmed.length >= 4 && trimmed.length % 4 == 0
            // Plain text can pass this shape check; a four-letter word is one example. The strict
            // UTF-8 decoding and the printable-character check after it keep such titles as they are.
            val isBase64Chars = !trimmed.contains(" ") && trimmed.matches(Regex("^[A-Za-z0-9+/=]+$"))

            if (isBase64Length && isBase64Chars) {
                try {
                    // The JDK basic decoder throws IllegalArgumentException on bad padding or
                    // misplaced '='; the catch below turns that into keeping the input.
                    val decodedBytes = Base64.getDecoder().decode(trimmed)
                    // A fresh CharsetDecoder reports malformed input instead of substituting
                    // replacement characters, so byte sequences that are not valid UTF-8 throw and
                    // fall through to the original text.
                    val decodedStr = Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(decodedBytes)).toString().trim()

                    // Validate recovered strings to ensure they aren't anomalous binary strings disguised as Base64
                    if (decodedStr.isNotBlank() && decodedStr.all { it.code >= 32 || it == '\n' || it == '\r' || it == '\t' }) {
                        return decodedStr
                    }
                } catch (_: Exception) {
                    // Fail-safe: Keep original string
                }
            }
            // Callers get the trimmed input, not the raw string with its surrounding whitespace.
            return trimmed
        }

        /**
         * Takes epoch seconds, so they are multiplied by 1000 for Date. Null, zero and negative
         * values yield null, which lets callers fall back to the textual date. With the default
         * zone at UTC, 3600 formats as "01:00".
         */
        fun formatTimestampToLocalTime(timestampSeconds: Long?): String? {
            if (timestampSeconds == null || timestampSeconds <= 0L) return null
            return try {
                val date = java.util.Date(timestampSeconds * 1000L)
                val formatter = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                formatter.timeZone = java.util.TimeZone.getDefault()
                formatter.format(date)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Tries the patterns in order and returns the first successful parse as local HH:mm, or
         * null if none match. Patterns with a literal 'Z' or no zone are read as UTC, and the Z
         * pattern uses the offset in the text. SimpleDateFormat.parse(String) can succeed on a
         * leading match and ignore trailing text, so the more specific patterns must stay first.
         */
        fun parseServerDateToLocalTime(rawDate: String?): String? {
            if (rawDate == null || rawDate.isBlank()) return null
            val trimmed = rawDate.trim()

            val formatsWithTz = listOf(
                Pair("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"),
                Pair("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"),
                Pair("yyyy-MM-dd'T'HH:mm:ssZ", "UTC"),
                Pair("yyyy-MM-dd HH:mm:ss Z", "UTC"),
                Pair("yyyy-MM-dd HH:mm:ss", "UTC"),
                Pair("yyyy-MM-dd'T'HH:mm:ss", "UTC")
            )

            for ((fmt, tzId) in formatsWithTz) {
                try {
                    // Locale.US keeps digit parsing independent of the user's locale, and a new
                    // formatter per attempt avoids sharing SimpleDateFormat, which is not
                    // thread-safe.
                    val sdf = java.text.SimpleDateFormat(fmt, java.util.Locale.US)
                    sdf.timeZone = java.util.TimeZone.getTimeZone(tzId)
                    val parsedDate = sdf.parse(trimmed)
                    if (parsedDate != null) {
                        val outputFormatter = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                        outputFormatter.timeZone = java.util.TimeZone.getDefault()
                        return outputFormatter.format(parsedDate)
                    }
                } catch (_: Exception) {
                    // Continue parsing fallback format
                }
            }
            return null
        }

        fun extractSafeHost(dns: String): String {
            return try {
                val clean = dns.trim().removePrefix("http://").removePrefix("https://")
                clean.substringBefore("/").substringBefore(":")
            } catch (_: Exception) {
                "servidor"
            }
        }
    }

    /**
     * Fetches short EPG
     */
    fun fetchShortEpg(
        dns: String,
        username: String,
        password: String,
        streamId: String
    ): ShortEpgFetchResult {
        // Mirrors the checks in buildShortEpgUrl so this case gets its own message; streamId is
        // echoed back in every Error, even when blank.
        if (dns.isBlank() || username.isEmpty() || password.isEmpty() || streamId.isBlank()) {
            return ShortEpgFetchResult.Error(streamId, "Parâmetros inválidos para consulta de EPG")
        }

        val requestUrl = buildShortEpgUrl(dns, username, password, streamId)
            ?: return ShortEpgFetchResult.Error(streamId, "Endereço do servidor ou parâmetros da requisição inválidos")

        // Request.Builder.url throws IllegalArgumentException for a string OkHttp cannot parse,
        // which becomes the same address error as a null URL.
        val request = try {
            Request.Builder()
                .url(requestUrl)
                .addHeader("User-Agent", "TormeZo/1.0 (Windows Desktop)")
                .get()
                .build()
        } catch (e: Exception) {
            return ShortEpgFetchResult.Error(streamId, "Endereço do servidor ou parâmetros da requisição inválidos")
        }

        return try {
            // use closes the response on every path, including the early return from inside the
            // lambda, which returns from fetchShortEpg itself.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return when (response.code) {
                        401, 403 -> ShortEpgFetchResult.Error(streamId, "Autenticação recusada pelo servidor do provedor")
                        else -> ShortEpgFetchResult.Error(streamId, "Servidor do provedor retornou erro HTTP ${response.code}")
                    }
                }

                // The whole body is read into memory; a missing body is treated as empty, which
                // parseEpgJson reports as success without programs.
                val rawBody = response.body?.string() ?: ""
                parseEpgJson(rawBody.trim(), streamId)
            }
        } catch (e: SocketTimeoutException) {
            ShortEpgFetchResult.Error(streamId, "Tempo limite de conexão excedido ao consultar EPG")
        } catch (e: IOException) {
            ShortEpgFetchResult.Error(streamId, "Erro de conexão ao consultar EPG no servidor")
        } catch (e: JSONException) {
            ShortEpgFetchResult.Error(streamId, "Resposta de EPG malformada retornada pelo servidor")
        } catch (e: Exception) {
            ShortEpgFetchResult.Error(streamId, "Erro inesperado ao processar EPG")
        }
    }

    /**
     * An object body without an array under "epg_listings", an empty array, or entries that all
     * lack titles give Success with null current and next. A body that starts with neither '{' nor
     * '[' gives an Error, as does JSON that fails to parse.
     */
    private fun parseEpgJson(rawBody: String, streamId: String): ShortEpgFetchResult {
        if (rawBody.isBlank()) {
            // Blank responses return success without programs
            return ShortEpgFetchResult.Success(streamId, null, null)
        }

        val programs = mutableListOf<EpgProgram>()

        try {
            val arr: org.json.JSONArray? = when {
                rawBody.startsWith("{") -> {
                    val root = JSONObject(rawBody)
                    if (root.has("epg_listings")) {
                        root.optJSONArray("epg_listings")
                    } else {
                        null
                    }
                }
                rawBody.startsWith("[") -> org.json.JSONArray(rawBody)
                else -> {
                    // Unrecognized format
                    return ShortEpgFetchResult.Error(streamId, "Formato EPG não reconhecido pelo servidor")
                }
            }

            if (arr != null && arr.length() > 0) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, and entries without a usable
                    // title are dropped by parseSingleEpgItem.
                    val item = arr.optJSONObject(i) ?: continue
                    val program = parseSingleEpgItem(item)
                    if (program != null) {
                        programs.add(program)
                    }
                }
            }
        } catch (e: Exception) {
            return ShortEpgFetchResult.Error(streamId, "Resposta de EPG malformada retornada pelo servidor")
        }

        if (programs.isEmpty()) {
            return ShortEpgFetchResult.Success(streamId, null, null)
        }

        // Prefer the program that is now playing, otherwise assume the first program is current.
        val currentProgram = programs.firstOrNull { it.isNowPlaying } ?: programs.firstOrNull()
        // A single program is reported as current with no next. When the current one is last in
        // the list, getOrNull also gives null.
        val nextProgram = if (programs.size > 1) {
            // The program listed after the current one is next; with [A, B(now), C] it is C.
            programs.getOrNull(programs.indexOf(currentProgram) + 1)
        } else {
            null
        }

        return ShortEpgFetchResult.Success(streamId, currentProgram, nextProgram)
    }

    /**
     * Returns null when neither "title" nor "name" yields non-blank text; every other field is
     * optional. Titles and descriptions go through decodeBase64IfNeeded because they may arrive
     * Base64-encoded.
     */
    private fun parseSingleEpgItem(obj: JSONObject): EpgProgram? {
        val rawTitle = obj.optString("title").ifBlank { obj.optString("name") }
        val title = decodeBase64IfNeeded(rawTitle)
        if (title.isBlank()) return null

        val rawDesc = obj.optString("description").ifBlank { obj.optString("desc") }
        val description = decodeBase64IfNeeded(rawDesc).takeIf { it.isNotBlank() }

        val id = obj.optString("id").ifBlank { obj.optString("epg_id") }.takeIf { it.isNotBlank() }

        val startTs = parseLongOpt(obj, "start_timestamp")
        // The end time is read from "stop_timestamp" first, then "end_timestamp".
        val endTs = parseLongOpt(obj, "stop_timestamp") ?: parseLongOpt(obj, "end_timestamp")

        val nowTsSeconds = System.currentTimeMillis() / 1000L
        // An explicit now_playing flag wins over the clock and accepts 1 or true. Without it, a
        // program counts as playing when the current second falls within start..end, including
        // both ends.
        val isNow = if (obj.has("now_playing")) {
            obj.optInt("now_playing", 0) == 1 || obj.optBoolean("now_playing", false)
        } else {
            // Give fallback based on temporal overlap
            if (startTs != null && endTs != null) {
                nowTsSeconds in startTs..endTs
            } else {
                false
            }
        }

        // Numeric timestamps are preferred; the textual "start", and "end" or "stop", are parsed
        // only when the timestamp is missing or not positive.
        val startTimeFormatted = formatTimestampToLocalTime(startTs) ?: parseServerDateToLocalTime(obj.optString("start"))
        val endTimeFormatted = formatTimestampToLocalTime(endTs) ?: parseServerDateToLocalTime(obj.optString("end").ifBlank { obj.optString("stop") })

        return EpgProgram(
            id = id,
            title = title,
            description = description,
            startTimeFormatted = startTimeFormatted,
            endTimeFormatted = endTimeFormatted,
            startTimestamp = startTs,
            endTimestamp = endTs,
            isNowPlaying = isNow
        )
    }

    /**
     * Accepts a JSON number or a numeric string, since optString gives both as text. Values like
     * "12.5" or "abc" fail toLongOrNull and give null, as does a missing or JSON-null key.
     */
    private fun parseLongOpt(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return try {
            val str = obj.optString(key).trim()
            str.toLongOrNull()
        } catch (_: Exception) {
            null
        }
    }
}
