package com.caltania.winns

import android.app.Application
import android.os.Bundle
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.STAR_VOYAGE_BINDING
import com.caltania.winns.backup.save.click
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.press
import com.caltania.winns.backup.save.waitFor
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.newShortcut
import dev.obnofen.data.catalog.CanonicalJson
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.catalog.CatalogStubServer
import stubserver.catalog.DEFAULT_SEED_PATH

/** Controller focus and Back as the app joins its screens: Game Center paging and Back, the Library's group dialogs and game detail. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FocusAndGroupsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ActivityController<WinNsActivity>? = null
    private var catalog: CatalogStubServer? = null

    @After
    fun close() {
        controller?.let {
            compose.end(it)
        }
        catalog?.close()
    }

    private fun start(): WinNsActivity {
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        compose.waitFor(hasTestTag("obnofen-home-system-rail"))
        return activity
    }

    /** The catalog stand-in on this seed, with the app's setting pointed at it. */
    private fun startCatalog(seed: File) {
        catalog = CatalogStubServer(seed).start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .let { it.metaData ?: Bundle().also { bundle -> it.metaData = bundle } }
            .putString("com.aijiku.winns.CATALOG_SERVER_URL", catalog!!.baseUrl)
    }

    /** Hades in PC 1, and the Library opened from Home by controller, the game focused. */
    private fun openLibraryWithAGame(): WinNsActivity {
        installRuntime(app)
        newShortcut(newContainer(app, "电脑-1"), "Hades.desktop")
        val activity = start()
        compose.onNodeWithTag("obnofen-action-home-library").requestFocus()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasText("Hades") and isFocused())
        return activity
    }

    /** Moves controller focus onto the node and presses D-pad centre there, which A becomes in the app. */
    private fun select(matcher: SemanticsMatcher) {
        compose.waitFor(matcher)
        compose.onNode(matcher).requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
    }

    /** Presses a key in the open dialog, where its controller focus is. */
    private fun pressInDialog(key: Key) {
        compose.onNode(hasTestTag("obnofen-handheld-dialog-frame")).performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    @Test
    fun aGameIsPutInAGroupAndTheGroupIsDeletedThroughTheLibraryDialogs() {
        val activity = openLibraryWithAGame()

        // L1: the groups dialog, where a new group is named and saved.
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_L1)
        select(hasText("新建分组") and hasClickAction())
        compose.onNode(hasSetTextAction()).performTextInput("动作")
        select(hasText("保存"))
        // X: the game's options, 管理分组, the group ticked.
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_X)
        select(hasText("管理分组"))
        select(hasText("动作") and hasClickAction())
        select(hasText("完成"))

        // L1 again, down to the group's section; then R2: its options, every row reached by D-pad.
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_L1)
        repeat(3) { pressInDialog(Key.DirectionDown) }
        pressInDialog(Key.DirectionCenter)
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_R2)
        compose.waitFor(hasText("重命名分组") and isFocused())
        pressInDialog(Key.DirectionDown)
        compose.onNode(hasText("从分组中移除")).assertIsFocused()
        pressInDialog(Key.DirectionDown)
        compose.onNode(hasText("删除分组")).assertIsFocused()
        pressInDialog(Key.DirectionCenter)
        select(hasText("删除分组") and hasClickAction())

        compose.waitUntil(5_000) { compose.onAllNodes(hasText("动作")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun yTogglesTheFavouriteRightAfterTheDetailOpensAndBackGivesTheLibraryFocus() {
        val activity = openLibraryWithAGame()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasText("A 启动游戏"))

        compose.press(activity, KeyEvent.KEYCODE_BUTTON_Y)
        compose.waitFor(hasText("已收藏"))
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_B)
        compose.waitFor(hasText("Hades") and isFocused())
    }

    @Test
    fun r1OnAFocusedGameCenterTileTurnsToPageTwoAndKeepsFocusOnItsFirstTile() {
        // The seed catalog and eight more games: fourteen, so 12 a page leaves two for page 2.
        @Suppress("UNCHECKED_CAST")
        val seed = CanonicalJson.parse(File(DEFAULT_SEED_PATH).readText()) as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val games = seed["games"] as List<Map<String, Any?>>
        val more = (1..8).map { mapOf("gameId" to "winns.game.local.extra-$it", "title" to "Extra $it", "category" to "动作", "genres" to listOf("动作")) }
        startCatalog(File(folder.root, "seed.json").apply { writeText(CanonicalJson.canonicalize(seed + ("games" to games + more))) })
        val activity = start()

        // By controller alone: Game Center from Home, then right from the rail onto the first tile.
        compose.onNodeWithTag("obnofen-action-home-game-center").requestFocus()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("catalog-item-${games[0]["gameId"]}"))
        compose.waitFor(hasText("1 / 2")) // the stand-in's catalog, not an earlier one
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNodeWithTag("catalog-item-${games[0]["gameId"]}").assertIsFocused()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_R1)

        compose.waitFor(hasTestTag("catalog-item-winns.game.local.extra-7"))
        compose.onNodeWithTag("catalog-item-winns.game.local.extra-7").assertIsFocused()
    }

    @Test
    fun backAndPadBInTheGameCenterReturnHome() {
        installRuntime(app)
        newShortcut(newContainer(app, "电脑-1"), "Voyager.desktop", extras = STAR_VOYAGE_BINDING)
        startCatalog(File(DEFAULT_SEED_PATH))
        val activity = start()
        val home = hasTestTag("obnofen-home-system-rail")
        val voyager = hasTestTag("catalog-item-winns.game.steam.2310410")

        // System Back in a freshly opened Game Center.
        compose.click(hasTestTag("obnofen-action-home-game-center"), scroll = false)
        compose.waitFor(voyager)
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor(home)

        // Pad B after a game's detail opened the local game and Back returned: the detail closes, then Home.
        compose.click(hasTestTag("obnofen-action-home-game-center"), scroll = false)
        compose.waitFor(voyager)
        compose.onNode(voyager).requestFocus()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        val detail = hasTestTag("game-center-detail-primary")
        compose.click(detail, scroll = false)
        compose.waitFor(hasText("A 启动游戏"))
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor(detail)
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_B)
        compose.waitUntil(5_000) { compose.onAllNodes(detail).fetchSemanticsNodes().isEmpty() }
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_B)
        compose.waitFor(home)
        assertFalse(activity.isFinishing)
    }
}
