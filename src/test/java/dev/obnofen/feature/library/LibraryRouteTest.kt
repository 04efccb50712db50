package dev.obnofen.feature.library

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The library screen through its route and view model: the user sees the games, opens one, and favourites one. */
@RunWith(AndroidJUnit4::class)
class LibraryRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsGamesOpensOneAndSendsFavouriteToThePort() {
        val port = FakeGameLibraryPort(
            readyLibrary(libraryGame("winns.game.local.hades", "Hades", lastPlayed = 2), libraryGame("winns.game.local.celeste", "Celeste")),
        )
        val opened = mutableListOf<GameId>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ObnoFenTheme {
                LibraryRoute(gameLibrary = port, onOpenGame = { opened += it }, onOpenImport = {}, onOpenSettings = {}, onOpenHome = {})
            }
        }

        compose.onNodeWithText("游戏库").assertIsDisplayed()
        compose.onNodeWithText("Celeste").assertIsDisplayed()
        compose.onNodeWithTag("obnofen-library-game-winns.game.local.celeste").performClick()
        compose.waitForIdle()
        assertEquals(listOf(GameId("winns.game.local.celeste")), opened)

        compose.onNodeWithTag("obnofen-action-library-footer-options").performClick()
        compose.onNodeWithText("加入收藏").performClick()
        compose.waitForIdle()
        assertEquals(listOf(GameLibraryCommand.SetFavorite(GameId("winns.game.local.celeste"), true)), port.commands)
    }
}
