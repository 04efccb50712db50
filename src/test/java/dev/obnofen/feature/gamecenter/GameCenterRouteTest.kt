package dev.obnofen.feature.gamecenter

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.catalog.ObserveCatalogEntriesUseCase
import dev.obnofen.core.domain.catalog.RefreshCatalogUseCase
import dev.obnofen.core.model.GameId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The Game Center route: the catalog from the repository, a tile's detail, and opening the imported copy. */
@RunWith(AndroidJUnit4::class)
class GameCenterRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            it.get().setContent {}
            compose.waitForIdle()
            it.pause().stop().destroy()
        }
    }

    @Test
    fun catalogTileOpensDetailWhosePrimaryActionOpensTheImportedGame() {
        val repository = FakeCatalogRepository(
            listOf(catalogEntry("hollow-peak", "Hollow Peak", listOf("Action")), catalogEntry("river-song", "River Song")),
        )
        val library = FakeGameLibrary(listOf(importedGame("hollow-peak", "Hollow Peak")))
        val opened = mutableListOf<GameId>()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            ObnoFenTheme {
                GameCenterRoute(
                    observeCatalogEntries = ObserveCatalogEntriesUseCase(repository),
                    refreshCatalog = RefreshCatalogUseCase(repository),
                    gameLibrary = library,
                    onOpenGameDetail = { opened += it },
                    onOpenImport = {},
                    onOpenHome = {},
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithTag("catalog-item-winns.game.local.river-song").assertIsDisplayed()
        compose.onNodeWithTag("catalog-item-winns.game.local.hollow-peak").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("game-center-detail").assertIsDisplayed()
        compose.onNodeWithText("已导入本机").assertIsDisplayed()
        compose.onNodeWithTag("game-center-detail-primary").performClick()
        compose.waitForIdle()
        assertEquals(listOf(GameId("winns.game.local.hollow-peak")), opened)
    }
}
