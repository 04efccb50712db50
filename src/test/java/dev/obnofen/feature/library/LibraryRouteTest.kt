/*
 * Mounts LibraryRoute over FakeGameLibraryPort in a Robolectric activity and checks behaviour from
 * the user's side. Games are listed, a tile opens its game, the options menu sends a favourite
 * command to the port, and controller keys open search and leave. The route's own view model runs
 * here, so search input takes effect only after its debounce. The test advances the main looper
 * past that debounce. Teardown clears the content before pausing, stopping and destroying the
 * activity.
 */
package dev.obnofen.feature.library

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.model.GameId
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The library screen through its route and view model: the user sees the games, opens and favourites one, searches from the controller and leaves with B. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class LibraryRouteTest {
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

    @Test
    fun showsGamesOpensOneAndSendsFavouriteToThePort() {
        // Only hades has a last-played time; celeste has none.
        val port = FakeGameLibraryPort(
            readyLibrary(libraryGame("winns.game.local.hades", "Hades", lastPlayed = 2), libraryGame("winns.game.local.celeste", "Celeste")),
        )
        val opened = mutableListOf<GameId>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent {
            ObnoFenTheme {
                // Only the open-game and home callbacks are asserted; the others do nothing.
                LibraryRoute(gameLibrary = port, onOpenGame = { opened += it }, onOpenImport = {}, onOpenSettings = {}, onOpenHome = {})
            }
        }

        compose.onNodeWithText("游戏库").assertIsDisplayed()
        compose.onNodeWithText("Celeste").assertIsDisplayed()
        compose.onNodeWithTag("obnofen-library-game-winns.game.local.celeste").performClick()
        compose.waitForIdle()
        // Clicking the tile opens the game through onOpenGame with its id.
        assertEquals(listOf(GameId("winns.game.local.celeste")), opened)

        // The footer options act on the celeste tile just clicked.
        compose.onNodeWithTag("obnofen-action-library-footer-options").performClick()
        compose.onNodeWithText("加入收藏").performClick()
        compose.waitForIdle()
        // Celeste is not yet a favourite, so the command sets it to true. It is the only command
        // the port receives.
        assertEquals(listOf(GameLibraryCommand.SetFavorite(GameId("winns.game.local.celeste"), true)), port.commands)
    }

    @Test
    fun controllerShortcutsOpenSearchAndBackLeaves() {
        val port = FakeGameLibraryPort(readyLibrary(libraryGame("winns.game.local.hades", "Hades"), libraryGame("winns.game.local.celeste", "Celeste")))
        var home = 0
        // The window gets focus before any key input is sent to the screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.windowFocusChanged(true).get()
        activity.setContent {
            ObnoFenTheme {
                LibraryRoute(gameLibrary = port, onOpenGame = {}, onOpenImport = {}, onOpenSettings = {}, onOpenHome = { home++ })
            }
        }
        // The controller's Y button opens search.
        compose.onNodeWithTag("obnofen-screen-library").performKeyInput { pressKey(Key.ButtonY) }
        compose.onNodeWithText("搜索软件").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("hade")
        // The search applies after the view model's 350 ms debounce, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Closing search keeps the filter, so only Hades remains listed.
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithText("Celeste").assertDoesNotExist()
        compose.onNodeWithText("Hades").assertIsDisplayed()

        // With search closed, B leaves the screen through onOpenHome.
        compose.onNodeWithTag("obnofen-screen-library").performKeyInput { pressKey(Key.ButtonB) }
        compose.waitForIdle()
        // One press calls onOpenHome exactly once.
        assertEquals(1, home)
    }
}
