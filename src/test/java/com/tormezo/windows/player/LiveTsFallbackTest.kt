/*
 * Drives the two TS fallback helpers with plain mutable states and checks when they switch the
 * format from m3u8 to ts and when they stop with an error message.
 */
package com.tormezo.windows.player

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LiveTsFallbackTest {
    /**
     * JUnit creates a new instance for each test, so both tests start from m3u8, loading, no TS
     * attempt and no error.
     */
    private val format = mutableStateOf("m3u8")
    private val triedTs = mutableStateOf(false)
    private val loading = mutableStateOf(true)
    private val error = mutableStateOf<String?>(null)

    @Test
    fun blankUrlFallsBackToTsOnceThenReportsUnavailable() = runBlocking {
        tsFallbackOrStreamUnavailable(triedTs, format, loading, error)
        assertEquals("ts", format.value)
        assertTrue(triedTs.value)
        assertTrue(loading.value)
        assertNull(error.value)

        // With triedTs already true, the second call stops loading and sets the error instead of
        // retrying.
        tsFallbackOrStreamUnavailable(triedTs, format, loading, error)
        assertEquals("ts", format.value)
        assertFalse(loading.value)
        assertEquals("URL de streaming indisponível ou credenciais da lista inválidas.", error.value)
    }

    @Test
    fun startFailureFallsBackOnlyFromM3u8() = runBlocking {
        // Starting on ts, a start failure does not fall back: triedTs stays false and the error is
        // set at once.
        format.value = "ts"
        tsFallbackOrPlayerStartFailure(triedTs, format, loading, error)
        assertFalse(triedTs.value)
        assertFalse(loading.value)
        assertEquals("Falha ao iniciar o reprodutor de vídeo.", error.value)
    }
}
