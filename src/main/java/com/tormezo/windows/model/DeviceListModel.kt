package com.tormezo.windows.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Lista acessível pelo dispositivo. Campos sensíveis (dns, username, password) são exibidos
 * como *** em [toString].
 */
data class DeviceListModel(
    val id: String,
    val title: String,
    val sourceName: String,

    // Campos sensíveis — mascarados em toString
    val dns: String = "",
    val username: String = "",
    val password: String = "",

    val status: ListStatus = ListStatus.ACTIVE,
    val rawStatus: String = "active",
    val expiresAt: String? = null,
    val formattedExpiration: String = formatExpiresAt(expiresAt),
    val displayOrder: Int = 0
) {
    /** toString seguro — dados sensíveis mascarados com *** */
    override fun toString(): String =
        "DeviceListModel(id='$id', title='$title', sourceName='$sourceName', " +
            "status=$status, rawStatus='$rawStatus', expiresAt=$expiresAt, " +
            "formattedExpiration='$formattedExpiration', displayOrder=$displayOrder, " +
            "dns='***', username='***', password='***')"
}

/**
 * Retorna "Ilimitado" quando a data está vazia, é inválida ou fica a 10 anos ou mais de hoje.
 * Caso contrário exibe a data no formato dd/MM/yyyy.
 */
fun formatAppExpiration(rawDate: String?): String {
    if (rawDate.isNullOrBlank()) return "Ilimitado"
    return try {
        // An ISO timestamp keeps only the part before "T"; otherwise the first 10 characters are
        // parsed.
        val dateOnly = if (rawDate.contains("T")) rawDate.substringBefore("T") else rawDate.take(10)
        // The parser is lenient and ignores trailing text, so out-of-range fields roll over
        // instead of throwing.
        val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateOnly) ?: return "Ilimitado"
        // Dates 10 or more years from now are treated as unlimited.
        val threshold = Calendar.getInstance().apply { add(Calendar.YEAR, 10) }.time
        if (parsed.before(threshold)) {
            // Input is parsed with Locale.US, but output follows the device locale.
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(parsed)
        } else {
            "Ilimitado"
        }
    } catch (_: Exception) {
        "Ilimitado"
    }
}

/**
 * Used as formattedExpiration's default, so copy() with a new expiresAt keeps the old formatted
 * text.
 */
fun formatExpiresAt(rawDate: String?): String = formatAppExpiration(rawDate)
