/*
 * Drives WinNsActivity under Robolectric through two launch paths, a local-title import and the
 * first PC's creation, then checks what each writes into containers and shortcuts. importFolder
 * lays a game folder under the public Download directory, runs the import dialog and returns the
 * single container it leaves. startedDisplay then takes the intent the launch fired, starts the
 * display activity from it and rebuilds the Shortcut that the intent names. Each test sets
 * controller, and display when a launch happens, so that close can tear both down afterwards,
 * display first.
 */
package com.caltania.winns

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.XServerDisplayActivity
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.container.Shortcut
import com.caltania.winns.backup.save.click
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.waitFor
import com.caltania.winns.cloud.CloudStandIns
import com.caltania.winns.runtime.installRuntime
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Importing, launching and creating a PC as WinNsActivity joins them, against the catalog stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LaunchJobsTest {
    /**
     * No activity comes with this rule, so each test builds its own through Robolectric and the
     * rule only finds its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val standIns = CloudStandIns()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both stay null until a test starts the matching activity, so close only tears down what was
     * built.
     */
    private var controller: ActivityController<WinNsActivity>? = null
    private var display: ActivityController<XServerDisplayActivity>? = null

    @After
    fun close() {
        // finish marks the display as finishing, then the controller walks it through pause, stop
        // and destroy.
        display?.let {
            it.get().finish()
            it.pause().stop().destroy()
        }
        controller?.let {
            // The home activity is handed to the shared end helper with the compose rule, as the
            // other activity tests do.
            compose.end(it)
        }
    }

    /** Home's import, the game's folder under Download/WinNS and 导入; the app returns to the Library. */
    private fun importFolder(name: String, steamAppId: String? = null, inDialog: () -> Unit = {}): Container {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WinNS/$name")
        // The bin subfolder puts the executable one level below the game folder, which the first
        // test's path check expects.
        File(folder, "bin").mkdirs()
        // The content is the MZ header start of a DOS executable and nothing more.
        File(folder, "bin/$name.exe").writeText("MZ")
        // Only written when an id is passed, so Quarry and 星之旅 import as local games while Voyager
        // gets a catalog match.
        steamAppId?.let { File(folder, "bin/steam_appid.txt").writeText(it) }
        // Built after the folder is on disk, so the folder exists before the picker is opened.
        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        compose.click(hasTestTag("obnofen-action-home-shelf-import"), scroll = false)
        compose.click(hasTestTag("file-${folder.absolutePath}"))
        // Runs while the dialog is open and before 导入, so a caller can pick options such as a run
        // profile.
        inDialog()
        compose.click(hasText("导入") and hasClickAction() and isEnabled(), scroll = false)
        compose.waitFor(hasTestTag("obnofen-screen-library"))
        // single fails unless the import left exactly one container.
        return ContainerManager(app).containers.single()
    }

    /** Waits for what the app hands back to the main thread (not to the screen) to meet the condition. */
    private fun awaitApp(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Idling the main looper runs the work the app posted there, so the condition sees it
        // within the 10,000 ms limit.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The display the launch started, with the shortcut it names. */
    private fun startedDisplay(): Shortcut {
        // peek leaves the intent queued so the next line can take it.
        awaitApp { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, intent.component?.className)
        // The display is really started from that intent and must not finish itself during setup.
        display = Robolectric.buildActivity(XServerDisplayActivity::class.java, intent).setup()
        assertFalse(display!!.get().isFinishing)
        // A missing container_id reads as 0, and the !! then fails the test if no container has
        // the id.
        val container = ContainerManager(app).getContainerById(intent.getIntExtra("container_id", 0))!!
        return Shortcut(container, File(intent.getStringExtra("shortcut_path")!!))
    }

    @Test
    fun aGameImportedFromAFolderUnderDownloadLaunchesFromHome() {
        importFolder("Quarry")
        // Back leaves the Library the import returned to, landing on Home where the game's tile is
        // shown.
        compose.runOnUiThread { controller!!.get().onBackPressedDispatcher.onBackPressed() }
        compose.click(hasContentDescription("Quarry") and hasClickAction(), scroll = false)

        // The shortcut names the executable through the container's drives, folders included.
        val shortcut = startedDisplay()
        // The trailing quote shows the shortcut quotes the Windows path; the message prints the
        // whole path on failure.
        assertTrue(shortcut.path, shortcut.path!!.endsWith("\\WinNS\\Quarry\\bin\\Quarry.exe\""))
    }

    @Test
    fun aLocalGameWithAChineseTitleKeepsItsTitleInItsGameId() {
        importFolder("星之旅")
        val shortcut = ContainerManager(app).loadShortcuts(null).single()
        // The id is the title unchanged after the winns.game.local. prefix.
        assertEquals("winns.game.local.星之旅", shortcut.getExtra("winnsCanonicalGameId"))
    }

    @Test
    fun aCatalogGameLaunchedFromItsDetailRunsThroughItsRunProfile() {
        // The block picks 社区推荐：高帧率 in the import dialog before 导入, and the app id ties the folder
        // to the catalog entry.
        val container = importFolder("Voyager", steamAppId = "2310410") { compose.click(hasText("社区推荐：高帧率"), scroll = false) }
        // Matches any node whose tag starts with obnofen-library-game-, since the id in the tag is
        // not known ahead and the library holds one game.
        compose.click(SemanticsMatcher("a library game") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("obnofen-library-game-") == true })
        compose.click(hasText("A 启动游戏"), scroll = false)
        compose.waitFor(hasText("已按游戏配置交给 Caltania 启动"))

        // Provisioning applied the catalog's community profile instead of falling back to a direct launch.
        val shortcut = startedDisplay()
        // Comparing with an empty list makes a failure print the rejected provisioning messages.
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("WinNsLaunch").filter { "Provisioning rejected" in it.msg })
        assertEquals("cp_2310410_1", shortcut.getExtra("winnsRunProfileId"))
        assertEquals("CATALOG", shortcut.getExtra("winnsRunProfileSource"))
        // envVars is space-separated; containsAll lets other variables be there too.
        assertTrue(shortcut.getExtra("envVars").split(' ').containsAll(listOf("DXVK_HUD=fps", "DXVK_FRAME_RATE=60")))
        val saved = ContainerManager(app).getContainerById(container.id)!!
        // The profile's wrapper config and box64 preset must land both on the saved container and
        // on the shortcut.
        assertEquals(listOf("version=2.4.1|version=2.14.1", "PERFORMANCE"), listOf(saved.dxWrapperConfig, saved.box64Preset))
        assertEquals(listOf("version=2.4.1|version=2.14.1", "PERFORMANCE"), listOf(shortcut.getExtra("dxwrapperConfig"), shortcut.getExtra("box64Preset")))
    }

    @Test
    fun myPcOnHomeCreatesTheFirstPcThenOpensIt() {
        // Installed before the start, so no snapshot taken before the install can land last.
        installRuntime(app)
        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        // Waits until the home state reports the runtime ready before My PC is tapped.
        awaitApp { controller!!.get().homeViewModel.state.value.runtimeReady }
        val myPc = hasTestTag("obnofen-action-home-game-system.my_pc")
        compose.click(myPc, scroll = false)
        // Creation finishes off the screen, so the wait reads the view model's targets rather than
        // a node.
        awaitApp { controller!!.get().homeViewModel.state.value.targets.isNotEmpty() }
        assertEquals(listOf("winNS-1"), ContainerManager(app).containers.map { it.name })

        // With a PC there, the entry opens My PC, which lists it.
        compose.click(myPc, scroll = false)
        // The second click opens My PC, whose list shows the new PC under the tag container-1.
        compose.waitFor(hasTestTag("container-1"))
    }
}
