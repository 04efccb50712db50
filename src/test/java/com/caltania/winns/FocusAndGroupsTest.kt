package com.caltania.winns

import android.app.Application
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.click
import com.caltania.winns.backup.save.waitFor
import dev.obnofen.data.catalog.CanonicalJson
import java.io.File
import org.junit.After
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

/** Controller focus as the app joins its screens: Game Center paging, the Library's group dialogs and game detail. */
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
            it.get().setContent {}
            compose.waitForIdle()
            it.pause().stop().destroy()
        }
        catalog?.close()
    }

    private fun start(): WinNsActivity {
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        compose.waitFor(hasTestTag("obnofen-home-system-rail"))
        return activity
    }

    private fun press(activity: WinNsActivity, keyCode: Int) {
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, 0, 0, -1, 0, 0, InputDevice.SOURCE_GAMEPAD))
        }
        compose.waitForIdle()
    }

    @Test
    fun r1OnAFocusedGameCenterTileTurnsToPageTwoAndKeepsFocusOnItsFirstTile() {
        // The seed catalog and eight more games: fourteen, so 12 a page leaves two for page 2.
        @Suppress("UNCHECKED_CAST")
        val seed = CanonicalJson.parse(File(DEFAULT_SEED_PATH).readText()) as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val games = seed["games"] as List<Map<String, Any?>>
        val more = (1..8).map { mapOf("gameId" to "winns.game.local.extra-$it", "title" to "Extra $it", "category" to "动作", "genres" to listOf("动作")) }
        val seedFile = File(folder.root, "seed.json").apply { writeText(CanonicalJson.canonicalize(seed + ("games" to games + more))) }
        catalog = CatalogStubServer(seedFile).start()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .let { it.metaData ?: Bundle().also { bundle -> it.metaData = bundle } }
            .putString("com.aijiku.winns.CATALOG_SERVER_URL", catalog!!.baseUrl)
        val activity = start()

        // By controller alone: Game Center from Home, then right from the rail onto the first tile.
        compose.onNodeWithTag("obnofen-action-home-game-center").requestFocus()
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("catalog-item-${games[0]["gameId"]}"))
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNodeWithTag("catalog-item-${games[0]["gameId"]}").assertIsFocused()
        press(activity, KeyEvent.KEYCODE_BUTTON_R1)

        compose.waitFor(hasTestTag("catalog-item-winns.game.local.extra-7"))
        compose.onNodeWithTag("catalog-item-winns.game.local.extra-7").assertIsFocused()
    }
}
