/*
 * Compose UI tests render ActivationScreen, DeviceListsScreen and HomeScreen from hand-built
 * ActivationUiState values. Each test passes lambdas that count calls or record ids, then checks
 * the visible text, what clicks report, the order of cards, and the empty messages. States held in
 * mutableStateOf are reassigned mid-test to force recomposition with empty data.
 */
package com.tormezo.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tormezo.windows.model.ActivationStatus
import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.ContinueWatchingItem
import com.tormezo.windows.model.DeviceCredentials
import com.tormezo.windows.model.DeviceListSummary
import com.tormezo.windows.model.ListStatus
import com.tormezo.windows.model.ProgressContentType
import com.tormezo.windows.model.SeriesItem
import com.tormezo.windows.model.VodMovie
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ActivationScreensTest {
    /**
     * The identity both screens should display, with a device id and key given as fixed text.
     */
    private val credentials = DeviceCredentials(deviceId = "DEV-123", key = "654321")

    @Test
    fun activationShowsIdentityAndMessagesAndRefreshCallsBack() = runComposeUiTest {
        var refreshes = 0
        var retries = 0
        setContent {
            // The first lambda receives the refresh click and the second the retry click, as the
            // counts below show.
            ActivationScreen(ActivationUiState(credentials = credentials, networkErrorMessage = "Sem conexão"), { refreshes++ }, { retries++ })
        }
        onNodeWithText("DEV-123").assertExists()
        onNodeWithText("654321").assertExists()
        // No status was set on the credentials, yet the waiting message appears.
        onNodeWithText("Aguardando ativação").assertExists()
        onNodeWithText("Sem conexão").assertExists()
        onNodeWithText("Atualizar status").performClick()
        onNodeWithText("Tentar novamente").performClick()
        assertEquals(1, refreshes)
        assertEquals(1, retries)
    }

    @Test
    fun listsShowCardsSelectAndTogglePrimaryThenEmptyState() = runComposeUiTest {
        val lists = listOf(
            DeviceListSummary("a", "Lista A", "Painel A", ListStatus.ACTIVE, "31/12/2030", 0),
            DeviceListSummary("b", "Lista B", "Painel B", ListStatus.EXPIRED, "01/01/2024", 1)
        )
        // List b is primary here even though it is expired, so only list a offers the
        // set-as-primary action.
        var state by mutableStateOf(ActivationUiState(listSummaries = lists, primaryListId = "b"))
        var selected: String? = null
        var toggled: String? = null
        setContent { DeviceListsScreen(state, { selected = it }, { toggled = it }, {}) }
        onNodeWithText("Fonte: Painel A").assertExists()
        // Only list b's expiry is checked, in day/month/year form.
        onNodeWithText("Vencimento: 01/01/2024").assertExists()
        onNodeWithText("Vencida").assertExists()
        onNodeWithText("PRINCIPAL").assertExists()
        // Clicking list B's card reports "b" through the first callback.
        onNodeWithText("Lista B").performClick()
        // Only list A is not primary, so the one "set as primary" star is list A's.
        onNodeWithContentDescription("Definir como lista principal").performClick()
        assertEquals("b", selected)
        assertEquals("a", toggled)

        // Reassigning the state recomposes the screen with no lists.
        state = ActivationUiState()
        onNodeWithText("Nenhuma lista encontrada").assertExists()
    }

    @Test
    fun homeShowsContinueWatchingAndRecentlyAddedNewestFirstThenEmptyMessage() = runComposeUiTest {
        // Position 1_800_000 of 5_400_000 ms leaves 3_600_000 ms, shown as "Restam 1h 00min".
        val vodProgress = ContentProgressItem("l1", ProgressContentType.VOD, "m9", positionMs = 1_800_000, durationMs = 5_400_000, completed = false)
        val episodeProgress = ContentProgressItem("l1", ProgressContentType.SERIES, "s7", "e3", 0, 600_000, false)
        var state by mutableStateOf(
            ActivationUiState(
                credentials = credentials,
                continueWatchingList = listOf(ContinueWatchingItem(vodProgress, "Filme Pausado"), ContinueWatchingItem(episodeProgress, "Série Pausada")),
                allVodStreams = listOf(VodMovie("1", "Antigo", categoryId = "c", added = "100"), VodMovie("2", "Novo", categoryId = "c", added = "300")),
                allSeriesStreams = listOf(SeriesItem("3", "Meio", categoryId = "c", lastModified = "200"))
            )
        )
        var loads = 0
        val opened = mutableListOf<String>()
        setContent { HomeScreen(state, {}, { opened += "vod:$it" }, { opened += "series:$it" }, { loads++ }, {}, {}) }
        // The load callback ran once during the first composition.
        assertEquals(1, loads)
        onNodeWithText("Restam 1h 00min").assertExists()
        onNodeWithText("Filme Pausado").performClick()
        onNodeWithText("Série Pausada").performClick()
        onNodeWithText("Meio").performClick()
        // Continue watching opens by content id, so "series:s7" is reported rather than the
        // episode e3. "Meio" opens as series "3".
        assertEquals(listOf("vod:m9", "series:s7", "series:3"), opened)
        // The sort keys are added 300, lastModified 200 and added 100. Newest first puts Novo,
        // Meio, Antigo from left to right.
        val x = listOf("Novo", "Meio", "Antigo").map { onNodeWithText(it).fetchSemanticsNode().positionInRoot.x }
        assertTrue(x[0] < x[1] && x[1] < x[2], "newest first: $x")

        // The state now has no progress or catalog, so the empty message is expected.
        state = ActivationUiState(credentials = credentials)
        onNodeWithText("Nenhum conteúdo recente encontrado nesta lista").assertExists()
    }
}
