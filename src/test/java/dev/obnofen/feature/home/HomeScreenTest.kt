/*
 * Renders HomeScreen from a HomeUiState held in a mutableStateOf, which show() returns. A test can
 * swap that state to walk the shelf through its loading, error and empty forms without rebuilding
 * the activity. Every reported action is recorded. Where a test checks only clicks, it filters out
 * the GameFocused actions. Teardown clears the content before pausing, stopping and destroying the
 * activity.
 */
package dev.obnofen.feature.home

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The home screen: the shelf of games, the system rail, and the shelf's loading, error and empty states. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * Every action the screen reports, in order.
     */
    private val actions = mutableListOf<HomeUiAction>()
    /**
     * A game with empty strings for every field after the title.
     */
    private val hades = HomeGameUi(GameId("winns.game.local.hades"), "Hades", "", "", "", "")

    /**
     * Focus starts on the first game's id, or null for an empty shelf. The count of 2 produces the
     * "已连接 2 个手柄" description.
     */
    private fun state(games: List<HomeGameUi>, loading: Boolean = false, error: String? = null) =
        HomeUiState(games, loading, error, games.firstOrNull()?.id, controllerCount = 2)

    /**
     * Returns the state holder, so the test can later replace the state the content reads.
     */
    private fun show(initial: HomeUiState) = mutableStateOf(initial).also { holder ->
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent {
            ObnoFenTheme {
                // Action hints are shown, and the confirm button is the south face button.
                HomeScreen(holder.value, showActionHints = true, confirmButton = ConfirmButtonPreference.SOUTH, onAction = { actions += it })
            }
        }
    }

    @Test
    fun gameTileAndRailEntriesSendTheirActions() {
        show(state(listOf(hades)))
        compose.onNodeWithContentDescription("已连接 2 个手柄").assertIsDisplayed()
        compose.onNodeWithContentDescription("Hades").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithTag("obnofen-action-home-shelf-import").performClick()
        compose.waitForIdle()
        assertEquals(
            listOf(HomeUiAction.GameSelected(hades.id), HomeUiAction.SettingsRequested, HomeUiAction.ImportRequested),
            actions.filterNot { it is HomeUiAction.GameFocused },
        )
    }

    @Test
    fun shelfShowsLoadingThenLibraryErrorThenEmptyImport() {
        val holder = show(state(emptyList(), loading = true))
        // The loading state shows a tagged placeholder tile in place of games.
        compose.onNodeWithTag("obnofen-home-loading-tile").assertIsDisplayed()

        holder.value = state(emptyList(), error = "游戏库不可读")
        // The error tile's description is a heading and the error text joined by ". ". Clicking it
        // sends AllGamesRequested.
        compose.onNodeWithContentDescription("游戏库需要处理. 游戏库不可读").performClick()

        holder.value = state(emptyList())
        compose.onNodeWithTag("obnofen-action-home-empty-game-center").performClick()
        compose.onNodeWithTag("obnofen-action-home-empty-import").performClick()
        compose.waitForIdle()
        // The error click, then the two empty-shelf entries, in click order.
        assertEquals(
            listOf(HomeUiAction.AllGamesRequested, HomeUiAction.GameCenterRequested, HomeUiAction.ImportRequested),
            actions,
        )
    }
}
