/*
 * Mounts the Game Center route in a Robolectric activity and checks which callbacks fire when the
 * user drives the screen through test tags and visible text. The route runs on a fake catalog, a
 * fake library, fake run profiles and an optional fake cloud source. Each test calls show() once:
 * it builds and sets up the activity, sets the themed content and waits for idle. The route's
 * callbacks write into the list and counter fields, so the assertions read exactly what the route
 * handed to its host. closeActivity() then clears the composition before it pauses, stops and
 * destroys the activity.
 */
package dev.obnofen.feature.gamecenter

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.GetRunProfilesUseCase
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
import org.robolectric.annotation.Config

/** The Game Center route: the catalog from the repository, a tile's detail, and opening the imported copy. */
// A handheld's landscape screen, so the whole carousel footer fits.
@Config(qualifiers = "w960dp-h540dp-land")
@RunWith(AndroidJUnit4::class)
class GameCenterRouteTest {
    /**
     * createEmptyComposeRule sets no content of its own, so a test must call show() before it
     * looks up any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stays null until show() runs, so closeActivity skips teardown for a test that never built an
     * activity.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            // The composition is cleared while the activity is still resumed, before the pause,
            // stop and destroy below.
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * Shared by every test: two catalog entries, where only hollow-peak carries a genre
     * ("Action").
     */
    private val repository = FakeCatalogRepository(
        listOf(catalogEntry("hollow-peak", "Hollow Peak", listOf("Action")), catalogEntry("river-song", "River Song")),
    )
    /**
     * Collects each GameId passed to onOpenGameDetail, in order.
     */
    private val opened = mutableListOf<GameId>()
    /**
     * Each entry is (title, profile, gameId) as handed to onOpenContainerProfile.
     */
    private val importedProfiles = mutableListOf<Triple<String, GameCenterContainerProfileUi, String?>>()
    /**
     * Counts calls to onOpenAccountEntry.
     */
    private var cloudLogins = 0

    /**
     * With the defaults, no cloud status is passed and the run-profile source returns an empty
     * list.
     */
    private fun show(uploaded: FakeUploadedGames? = null, profiles: List<CatalogRunProfile> = emptyList()) {
        // Only hollow-peak is imported, so its detail shows the imported label and river-song
        // shows "未导入".
        val library = FakeGameLibrary(listOf(importedGame("hollow-peak", "Hollow Peak")))
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            ObnoFenTheme {
                GameCenterRoute(
                    observeCatalogEntries = ObserveCatalogEntriesUseCase(repository),
                    refreshCatalog = RefreshCatalogUseCase(repository),
                    gameLibrary = library,
                    getRunProfiles = GetRunProfilesUseCase(FakeRunProfiles(profiles)),
                    onOpenGameDetail = { opened += it },
                    onOpenImport = {},
                    onOpenContainerProfile = { title, profile, gameId -> importedProfiles += Triple(title, profile, gameId) },
                    onOpenHome = {},
                    cloudStatus = uploaded,
                    onOpenAccountEntry = { cloudLogins++ },
                )
            }
        }
        // Waits until the first catalog emission has been composed, so the tile lookups below find
        // their nodes.
        compose.waitForIdle()
    }

    @Test
    fun catalogTileOpensDetailWhosePrimaryActionOpensTheImportedGame() {
        show()
        // Tile tags are "catalog-item-" plus the full game id string, not the short slug passed to
        // catalogEntry.
        compose.onNodeWithTag("catalog-item-winns.game.local.river-song").assertIsDisplayed()
        compose.onNodeWithTag("catalog-item-winns.game.local.hollow-peak").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("game-center-detail").assertIsDisplayed()
        compose.onNodeWithText("已导入本机").assertIsDisplayed()
        // For an imported game the primary action is expected to open it rather than import it.
        compose.onNodeWithTag("game-center-detail-primary").performClick()
        compose.waitForIdle()
        // Exactly one open, carrying the hollow-peak id.
        assertEquals(listOf(GameId("winns.game.local.hollow-peak")), opened)
    }

    @Test
    fun detailListsRunProfilesBestFirstAndImportingOneHandsItToTheHost() {
        // The profiles are supplied lowest rank first (10, then 90), and the detail is expected to
        // put the rank-90 profile at row 0.
        show(profiles = listOf(runProfile("winns.game.local.river-song", "均衡", rank = 10), runProfile("winns.game.local.river-song", "流畅", rank = 90)))
        compose.onNodeWithTag("catalog-item-winns.game.local.river-song").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("未导入").assertIsDisplayed()
        // Row 0 holds the highest-ranked profile. Clicking it imports "流畅", not the first profile
        // in the input list.
        compose.onNodeWithTag("game-center-detail-profile-0").performClick()
        compose.waitForIdle()
        assertEquals(listOf("流畅"), importedProfiles.map { it.second.name })
        // The host receives the catalog title as the first element and the raw id string as the
        // third.
        assertEquals("River Song" to "winns.game.local.river-song", importedProfiles.single().let { it.first to it.third })
        // After the import the same row relabels itself to show the imported state.
        compose.onNodeWithTag("game-center-detail-profile-0").assert(hasText("已导入"))
    }

    @Test
    fun signedOutCloudPaneOffersSignInThroughTheBenefitsCarousel() {
        // A null scope is the fake's signed-out case.
        show(uploaded = FakeUploadedGames(scope = null))
        // The uploaded-games destination is reached by opening the my-games group first, then its
        // destination.
        compose.onNodeWithTag("catalog-navigation-group:my-games").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("catalog-navigation-destination:uploaded").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("game-center-cloud-benefits-carousel").assertIsDisplayed()
        compose.onNodeWithText("登录账号").assertIsDisplayed()
        // The carousel's call-to-action is the sign-in entry point.
        compose.onNodeWithTag("game-center-cloud-benefits-cta").performClick()
        compose.waitForIdle()
        // One click produces exactly one call to onOpenAccountEntry.
        assertEquals(1, cloudLogins)
    }
}
