/*
 * Makes random values from one shared SecureRandom and checks strings against their formats: six
 * hex bytes joined by colons, and a six-digit number.
 */
package com.tormezo.windows.identity

import java.security.SecureRandom
import java.util.Locale
import kotlin.text.Regex

object WindowsDeviceIdentifierGenerator {

    private val secureRandom = SecureRandom()

    fun generateDeviceId(): String {
        val bytes = ByteArray(6)
        secureRandom.nextBytes(bytes)
        return "%02X:%02X:%02X:%02X:%02X:%02X".format(
            Locale.US,
            bytes[0],
            bytes[1],
            bytes[2],
            bytes[3],
            bytes[4],
            bytes[5]
        )
    }

    fun generateKey(): String {
        // nextInt(900000) yields 0..899999, so the result is 100000..999999 and always has six
        // digits, as isValidKey requires.
        return (100000 + secureRandom.nextInt(900000)).toString()
    }

    fun isValidDeviceId(deviceId: String?): Boolean {
        if (deviceId.isNullOrBlank()) return false
        // Accepts either letter case, though generateDeviceId only emits uppercase.
        return Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$").matches(deviceId)
    }

    fun isValidKey(key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        return Regex("^[0-9]{6}$").matches(key)
    }
}
