/*
 * Renders LiveTvScreen from fixed categories and channels. The lambdas record selections and
 * retries, and write the search text back into the state. The load-all lambda fills allLiveStreams
 * and marks them loaded. The tests check the per-category view, search across all loaded channels,
 * clearing the search, retry after a category error, and the now-and-next EPG panel with its empty
 * message.
 */
package com.tormezo.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.tormezo.windows.model.EpgProgram
import com.tormezo.windows.model.LiveStreamChannelSummary
import com.tormezo.windows.model.ShortEpgState
import com.tormezo.windows.model.XtreamCategorySummary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LiveTvScreenTest {
    private val news = LiveStreamChannelSummary("10", "Jornal 24h", null, "1", 1)
    private val sport = LiveStreamChannelSummary("20", "Esporte Total", null, "2", 2)
    private val sportNews = LiveStreamChannelSummary("21", "Jornal Esportivo", null, "2", 3)
    /**
     * Only category "1" has channels loaded, so category "2" shows nothing until searched.
     */
    private val live = ActivationUiState(
        liveCategories = listOf(XtreamCategorySummary("1", "Notícias"), XtreamCategorySummary("2", "Esportes")),
        selectedLiveCategoryId = "1",
        liveStreamsMap = mapOf("1" to listOf(news))
    )

    @Test
    fun categoryChannelsThenSearchAcrossCategoriesLoadsAllOnce() = runComposeUiTest {
        var state by mutableStateOf(live)
        var selectedCategory: String? = null
        var loadAllCalls = 0
        var retried: Pair<String, String>? = null
        setContent {
            // Lambdas are passed by position. The sixth stores the query so the text field shows
            // it, the seventh receives retries, and the eighth loads all channels.
            LiveTvScreen(
                state, {}, { selectedCategory = it }, {}, {}, { state = state.copy(channelSearchQuery = it) },
                { id, name -> retried = id to name },
                { loadAllCalls++; state = state.copy(allLiveStreams = listOf(news, sport, sportNews), hasLoadedAllLiveStreams = true) },
                { _, _ -> "" }, {}, {}
            )
        }
        onNodeWithText("Jornal 24h").assertExists()
        onNodeWithText("Esporte Total").assertDoesNotExist()
        // Clicking a category row reports its id and does not change the state.
        onNodeWithText("Esportes").performClick()
        assertEquals("2", selectedCategory)

        // Typing searches every channel, which needs load-all. "jornal" matches both "Jornal 24h"
        // and "Jornal Esportivo", regardless of case.
        onNode(hasSetTextAction()).performTextInput("jornal")
        onNodeWithText("Jornal Esportivo").assertExists()
        onNodeWithText("Esporte Total").assertDoesNotExist()
        // Each category name shows in its row and as the label of its matching channel.
        onAllNodesWithText("Notícias").assertCountEquals(2)
        onAllNodesWithText("Esportes").assertCountEquals(2)
        onNodeWithContentDescription("Limpar busca").performClick()
        // Clearing the search returns to category "1" alone.
        onNodeWithText("Jornal Esportivo").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextInput("esporte")
        onNodeWithText("Esporte Total").assertExists()
        // The second search found hasLoadedAllLiveStreams already true, so load-all ran only once.
        assertEquals(1, loadAllCalls)

        // The new state has no all-channels list, and category "2" carries an error.
        state = live.copy(selectedLiveCategoryId = "2", liveStreamsErrorMap = mapOf("2" to "Falha na rede"))
        onNodeWithText("Falha na rede").assertExists()
        onNodeWithText("Tentar novamente").performClick()
        // Retry passes both the selected category's id and its name.
        assertEquals("2" to "Esportes", retried)
    }

    @Test
    fun selectedChannelShowsNowAndNextOrNoEpg() = runComposeUiTest {
        val now = EpgProgram(title = "Manchetes", startTimeFormatted = "09:00", endTimeFormatted = "10:00")
        val next = EpgProgram(title = "Previsão do Tempo", startTimeFormatted = "10:00", endTimeFormatted = "10:30")
        // Channel "10" is selected, with both a current and a next program.
        var state by mutableStateOf(live.copy(selectedStreamId = "10", channelEpgStates = mapOf("10" to ShortEpgState("10", now, next))))
        setContent { LiveTvScreen(state, {}, {}, {}, {}, {}, { _, _ -> }, {}, { _, _ -> "" }, {}, {}) }
        onNodeWithText("AO VIVO").assertExists()
        onNodeWithText("Manchetes").assertExists()
        onNodeWithText("09:00 - 10:00").assertExists()
        onNodeWithText("A SEGUIR").assertExists()
        onNodeWithText("Previsão do Tempo").assertExists()

        // A ShortEpgState with only the id has no programs, so the empty message shows.
        state = state.copy(channelEpgStates = mapOf("10" to ShortEpgState("10")))
        onNodeWithText("Sem programação disponível para este canal").assertExists()
    }
}
