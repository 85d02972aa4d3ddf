/*
 * Compose UI tests render VodMoviesScreen and SeriesCatalogScreen from hand-built
 * ActivationUiState values and check what the screens report back through lambda callbacks. Each
 * test finds nodes by visible text or content description, clicks them, and asserts on variables
 * those callbacks captured. Two tests keep the state in mutableStateOf, so reassigning it from the
 * test or from a callback recomposes the screen before the next assertion.
 */
package com.tormezo.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tormezo.windows.model.EpisodeItem
import com.tormezo.windows.model.SeasonItem
import com.tormezo.windows.model.SeriesDetails
import com.tormezo.windows.model.VodDetails
import com.tormezo.windows.model.VodMovie
import com.tormezo.windows.model.XtreamCategorySummary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class VodSeriesScreensTest {
    private val cats = listOf(XtreamCategorySummary("c1", "Ação"), XtreamCategorySummary("c2", "Drama"))
    private val matrix = VodMovie("m1", "Matrix", categoryId = "c1")
    private val titanic = VodMovie("m3", "Titanic", categoryId = "c2")
    /**
     * Shared fixture with two movies in c1 and one in c2, and c1 selected, so the grid is expected
     * to list Matrix and Alien but not Titanic.
     */
    private val movies = ActivationUiState(
        vodCategories = cats,
        selectedVodCategoryId = "c1",
        vodStreamsMap = mapOf("c1" to listOf(matrix, VodMovie("m2", "Alien", categoryId = "c1")), "c2" to listOf(titanic))
    )

    /**
     * Lets each test override only the callbacks it checks; the other positional arguments are
     * no-ops, an empty-string producer or a null-returning lambda, so their order has to follow
     * the screen's parameter list.
     */
    @Composable
    private fun Vod(
        state: ActivationUiState,
        onSelectMovie: (String) -> Unit = {},
        onPlay: () -> Unit = {},
        onLoadCategory: (String, String) -> Unit = { _, _ -> },
        onLoadAll: (Boolean) -> Unit = {}
    ) = VodMoviesScreen(
        state, {}, {}, {}, onSelectMovie, {}, onPlay, {}, { _, _ -> "" }, {}, {}, onLoadCategory, onLoadAll, {},
        { _, _, _, _, _ -> }, { null }
    )

    @Test
    fun categoryMoviesShowInGridAndSelectOne() = runComposeUiTest {
        var selected: String? = null
        setContent { Vod(movies, onSelectMovie = { selected = it }) }
        onNodeWithText("Alien").assertExists()
        // Titanic belongs only to c2, so its absence shows the grid is filtered to the selected
        // category.
        onNodeWithText("Titanic").assertDoesNotExist()
        onNodeWithText("Matrix").performClick()
        assertEquals("m1", selected)
    }

    @Test
    fun categoryErrorRetriesThatCategory() = runComposeUiTest {
        var retried: Pair<String, String>? = null
        // The retry is expected to pass the category id together with its name looked up in
        // vodCategories, so c1 yields Ação.
        setContent { Vod(movies.copy(vodStreamsErrorMap = mapOf("c1" to "Falha na rede")), onLoadCategory = { id, name -> retried = id to name }) }
        onNodeWithText("Falha na rede").assertExists()
        onNodeWithText("Tentar novamente").performClick()
        assertEquals("c1" to "Ação", retried)
    }

    @Test
    fun searchShowsMoviesOfAllCategoriesAndLoadsThemOnce() = runComposeUiTest {
        // The query ti matches Titanic in allVodStreams but not Matrix, and Alien sits only in the
        // c1 map, which shows that search reads the all-categories list.
        var state by mutableStateOf(movies.copy(vodSearchQuery = "ti", allVodStreams = listOf(matrix, titanic)))
        val loads = mutableListOf<Boolean>()
        setContent { Vod(state, onLoadAll = { loads += it }) }
        onNodeWithText("Titanic").assertExists()
        onNodeWithText("Alien").assertDoesNotExist()
        // Changing the query recomposes the screen; the single recorded false in loads shows that
        // the all-movies load ran once rather than on each query change.
        state = state.copy(vodSearchQuery = "tit")
        waitForIdle()
        assertEquals(listOf(false), loads)
    }

    @Test
    fun detailsShowFieldsAndPlayStartsMovie() = runComposeUiTest {
        val details = VodDetails("m1", "Matrix", plot = "Um hacker descobre a verdade.", cast = "Keanu Reeves",
            director = "Wachowski", genre = "Ficção", duration = "02:16:00", ageRating = "14")
        var plays = 0
        setContent {
            Vod(movies.copy(selectedVodStreamId = "m1", isViewingVodDetails = true, vodDetailsMap = mapOf("m1" to details)), onPlay = { plays++ })
        }
        // Each details field, including duration and age rating, must appear as its own text node.
        listOf("Matrix", "Um hacker descobre a verdade.", "Keanu Reeves", "Wachowski", "Ficção", "02:16:00", "14")
            .forEach { onNodeWithText(it).assertExists() }
        onNodeWithText("Assistir").performClick()
        assertEquals(1, plays)
    }

    @Test
    fun seriesDetailsSwitchSeasonAndPlayEpisode() = runComposeUiTest {
        val pilot = EpisodeItem("e1", 1, 1, "Piloto")
        val comeback = EpisodeItem("e2", 1, 2, "Retorno")
        val details = SeriesDetails("s1", "Dark", seasons = listOf(SeasonItem(1, "Temporada 1"), SeasonItem(2, "Temporada 2")),
            episodesBySeason = mapOf(1 to listOf(pilot), 2 to listOf(comeback)))
        // Season 1 starts selected for s1, so only Piloto is listed at first.
        var state by mutableStateOf(ActivationUiState(selectedSeriesId = "s1", isViewingSeriesDetails = true,
            seriesDetailsMap = mapOf("s1" to details), selectedSeasonNumMap = mapOf("s1" to 1)))
        var played: EpisodeItem? = null
        setContent {
            // The season callback rewrites state itself, so clicking Temporada 2 recomposes the
            // screen with season 2's episodes.
            SeriesCatalogScreen(
                state, {}, {}, {}, {}, {},
                { id, num -> state = state.copy(selectedSeasonNumMap = mapOf(id to num)) },
                { _, _ -> }, { played = it }, {}, { _, _ -> "" }, {}, {}, { _, _ -> }, {}, {},
                { _, _, _, _, _ -> }, { null }
            )
        }
        onNodeWithText("Piloto").assertExists()
        onNodeWithText("Retorno").assertDoesNotExist()
        onNodeWithText("Temporada 2").performClick()
        onNodeWithText("Retorno").assertExists()
        // After the switch only Retorno is listed, so the single play button found here belongs to
        // that episode.
        onNodeWithContentDescription("Assistir episódio").performClick()
        assertEquals(comeback, played)
    }
}
