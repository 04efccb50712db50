package com.caltania.winns

import android.content.Context
import android.os.Environment
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.runtimeTargetGameId
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The Library's games as the runtime names their targets: PCs, and a game brought in by the import flow. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LibraryTargetsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            it.get().setContent {}
            compose.waitForIdle()
            it.pause().stop().destroy()
        }
    }

    private fun openLibrary() {
        Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }
        waitFor("obnofen-action-home-library")
        compose.onNodeWithTag("obnofen-action-home-library").performClick()
        waitFor("obnofen-screen-library")
    }

    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun twoEmptyPcsAreBothListed() {
        installRuntime(context)
        val first = newContainer(context, "winNS-1")
        val second = newContainer(context, "winNS-2")
        openLibrary()
        waitFor("obnofen-library-game-winns.container.${second.id}")
        compose.onNodeWithTag("obnofen-library-game-winns.container.${first.id}").assertExists()
    }

    @Test
    fun aGameImportedFromAFolderSwitchesPcAndIsRemovedFromTheList() {
        installRuntime(context)
        val other = newContainer(context, "winNS-1")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WinNS/Hollow Peak")
        File(folder, "HollowPeak.exe").apply { parentFile!!.mkdirs() }.writeText("MZ")
        openLibrary()
        compose.onNodeWithTag("obnofen-action-library-import").performClick()
        waitForText("Hollow Peak")
        compose.onNodeWithText("Hollow Peak").performClick()
        waitForText("导入")
        compose.onNodeWithText("导入").performClick()

        // The game is listed under the runtime id the import wrote into its shortcut.
        val gameId = runtimeTargetGameId("shortcut:Hollow Peak.desktop").value
        val game = "obnofen-library-game-$gameId"
        waitFor(game)
        compose.onNodeWithTag(game).performClick()
        waitFor("obnofen-screen-game-detail")
        compose.onNodeWithText("X 运行配置").performClick()
        waitForText("切换容器")
        compose.onNodeWithText("切换容器").performClick()
        waitForText("#${other.id} · winNS-1")
        compose.onNodeWithText("#${other.id} · winNS-1").performClick()
        waitForText("已创建游戏快捷方式并切换运行电脑；未迁移存档")

        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("🗑️ 删除").performClick()
        compose.onNodeWithTag("game-delete-confirm").performClick()
        waitFor("obnofen-screen-library")
        compose.onNodeWithTag(game).assertDoesNotExist()
        assertEquals(emptyList<Any>(), ContainerManager(context).loadShortcuts(null))
        assertFalse(context.getSharedPreferences("winns-game-container-bindings", Context.MODE_PRIVATE).contains("binding.$gameId"))
    }
}
