/*
 * Checks which Library entries the runtime's targets produce: two fresh PCs both appear, and a
 * folder import gets an entry that can be moved to another PC and then deleted. Each test installs
 * the runtime and makes containers before openLibrary starts WinNsActivity and goes from Home to
 * the Library, so the list is built from that state. closeActivity ends whatever activity the test
 * started.
 */
package com.caltania.winns

import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.save.click
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.waitFor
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
            compose.end(it)
        }
    }

    private fun openLibrary() {
        // The controller is stored before any click so closeActivity can end it even if a later
        // step fails.
        Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }
        compose.click(hasTestTag("obnofen-action-home-library"), scroll = false)
        compose.waitFor(hasTestTag("obnofen-screen-library"))
    }

    @Test
    fun twoEmptyPcsAreBothListed() {
        installRuntime(context)
        val first = newContainer(context, "winNS-1")
        val second = newContainer(context, "winNS-2")
        openLibrary()
        // Waiting on the second PC and then checking the first shows both are listed together;
        // each tag carries the container id.
        compose.waitFor(hasTestTag("obnofen-library-game-winns.container.${second.id}"))
        compose.onNodeWithTag("obnofen-library-game-winns.container.${first.id}").assertExists()
    }

    @Test
    fun aGameImportedFromAFolderSwitchesPcAndIsRemovedFromTheList() {
        installRuntime(context)
        val other = newContainer(context, "winNS-1")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WinNS/Hollow Peak")
        // The exe sits straight in the game folder, and mkdirs on its parent creates
        // Download/WinNS/Hollow Peak first.
        File(folder, "HollowPeak.exe").apply { parentFile!!.mkdirs() }.writeText("MZ")
        openLibrary()
        compose.click(hasTestTag("obnofen-action-library-import"), scroll = false)
        compose.click(hasText("Hollow Peak"), scroll = false)
        compose.click(hasText("导入"), scroll = false)

        // The game is listed under the runtime id the import wrote into its shortcut.
        val gameId = runtimeTargetGameId("shortcut:Hollow Peak.desktop").value
        val game = "obnofen-library-game-$gameId"
        compose.click(hasTestTag(game), scroll = false)
        compose.waitFor(hasTestTag("obnofen-screen-game-detail"))
        compose.click(hasText("X 运行配置"), scroll = false)
        compose.click(hasText("切换容器"), scroll = false)
        // The row shows # with the id and then the name, so this picks the PC made before the
        // import rather than the one the import created.
        compose.click(hasText("#${other.id} · winNS-1"), scroll = false)
        // substring because the message goes on past this text.
        compose.waitFor(hasText("已创建游戏快捷方式并切换运行电脑；未迁移存档", substring = true))

        compose.click(hasText("返回"), scroll = false)
        compose.click(hasText("🗑️ 删除"), scroll = false)
        compose.click(hasTestTag("game-delete-confirm"), scroll = false)
        compose.waitFor(hasTestTag("obnofen-screen-library"))
        compose.onNodeWithTag(game).assertDoesNotExist()
        // After deletion no shortcut is left.
        assertEquals(emptyList<Any>(), ContainerManager(context).loadShortcuts(null))
        // The PC binding lives under binding.<gameId> in that preference file, and deleting the
        // game must drop it too.
        assertFalse(context.getSharedPreferences("winns-game-container-bindings", Context.MODE_PRIVATE).contains("binding.$gameId"))
    }
}
