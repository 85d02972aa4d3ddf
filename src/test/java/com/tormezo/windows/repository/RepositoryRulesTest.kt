/*
 * Checks repository rules that need no server. These cover how playback URLs are built, refusing
 * unusable lists before any request, and how saved progress is merged and ordered. Each test gets
 * a repository holding three lists in memory: an active one with full credentials, an INACTIVE
 * one, and one without a password. All three point at port 9 of the loopback. Progress is written
 * through the repository into WindowsContentProgressStorage on the temp folder.
 */
package com.tormezo.windows.repository

import com.tormezo.windows.identity.WindowsContentProgressStorage
import com.tormezo.windows.identity.WindowsIdentityStorage
import com.tormezo.windows.model.DeviceListModel
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.LiveCategoriesResult
import com.tormezo.windows.model.ProgressContentType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RepositoryRulesTest {

    @TempDir
    lateinit var dir: File

    private fun repository() = WindowsDeviceRepository(
        identityStorage = WindowsIdentityStorage(dir),
        progressStorage = WindowsContentProgressStorage(dir)
    ).apply {
        // These are the three cases the rules tell apart: usable, inactive, and missing password.
        inMemoryLists = listOf(
            DeviceListModel("on", "Ativa", "S", dns = "http://127.0.0.1:9", username = "u", password = "p"),
            DeviceListModel("off", "Inativa", "S", dns = "http://127.0.0.1:9", username = "u", password = "p", status = ListStatus.INACTIVE),
            DeviceListModel("blank", "Sem senha", "S", dns = "http://127.0.0.1:9", username = "u")
        )
    }

    @Test
    fun `playback URLs come only from active lists with credentials`() = runBlocking {
        val repository = repository()
        // The URL is dns/live/username/password/streamId.extension, and the extension comes from
        // the caller.
        assertEquals("http://127.0.0.1:9/live/u/p/7.m3u8", repository.getLiveStreamPlaybackUrl("on", "7", "m3u8"))
        assertEquals("http://127.0.0.1:9/live/u/p/7.ts", repository.getLiveStreamPlaybackUrl("on", "7", "ts"))
        assertNull(repository.getLiveStreamPlaybackUrl("off", "7", "m3u8"))
        // The list is active but has no password, so no URL is built.
        assertNull(repository.findVodStreamPlaybackUrl("blank", "7", "mp4"))
        // Unlike the find and live variants asserted here, this getter returns an empty string for
        // an unknown list.
        assertEquals("", repository.getVodStreamPlaybackUrl("missing", "7"))
    }

    @Test
    fun `unusable lists are refused before any request`() {
        val repository = repository()
        // Each refusal names its reason: inactive list, incomplete credentials, or unknown id.
        assertEquals("Lista selecionada não está ativa", (repository.fetchLiveCategoriesForList("off") as LiveCategoriesResult.AuthError).displayMessage)
        assertEquals("Credenciais da lista incompletas", (repository.fetchLiveCategoriesForList("blank") as LiveCategoriesResult.AuthError).displayMessage)
        assertEquals("Lista selecionada não encontrada ou não autorizada", (repository.fetchLiveCategoriesForList("x") as LiveCategoriesResult.AuthError).displayMessage)
    }

    @Test
    fun `progress keeps the newest write and completes at 92 percent`() = runBlocking {
        val repository = repository()
        repository.saveContentProgress("on", ProgressContentType.VOD, "m1", null, 40_000, 100_000, updatedAt = 2_000)
        // This write has updatedAt 1_000, older than the stored 2_000, so position 40_000 is kept.
        repository.saveContentProgress("on", ProgressContentType.VOD, "m1", null, 10_000, 100_000, updatedAt = 1_000)
        val kept = repository.getContentProgress(com.tormezo.windows.model.ContentProgressItem.buildProgressKey("on", ProgressContentType.VOD, "m1"))!!
        assertEquals(40_000, kept.positionMs)
        assertFalse(kept.completed)

        // 92_000 of 100_000 is 92%, which marks the item complete and moves its position to the
        // full 100_000.
        val done = repository.saveContentProgress("on", ProgressContentType.SERIES, "s1", "e2", 92_000, 100_000, updatedAt = 3_000)!!
        assertTrue(done.completed)
        assertEquals(100_000, done.positionMs)
        // Series progress without an episode id is not saved and returns null.
        assertNull(repository.saveContentProgress("on", ProgressContentType.SERIES, "s1", null, 1, 2))
        // Newest first: s1 at 3_000 comes before m1 at 2_000.
        assertEquals(listOf("s1", "m1"), repository.getContentProgressForList("on").map { it.contentId })
    }
}
