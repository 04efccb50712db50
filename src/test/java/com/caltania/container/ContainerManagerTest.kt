/*
 * Robolectric tests for container creation, loading and shortcut parsing, plus the createContainer
 * helper that other tests use. The helper polls the main looper because createContainerAsync hands
 * back its result through a main-thread callback. Each test then reads the files under the RootFS
 * home directory and reloads through fresh ContainerManager instances, so what gets checked is
 * what was written to disk.
 */
package com.caltania.container

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.xenvironment.RootFS
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Creates a container through the manager as the engine does and waits for the main-thread callback. */
internal fun createContainer(context: Context, data: JSONObject): Container {
    var created: Container? = null
    var done = false
    ContainerManager(context).createContainerAsync(data) { created = it; done = true }
    // Each pass idles the main looper so the queued callback can run, then sleeps 5 ms. The loop
    // gives up after 5 seconds, at which point checkNotNull fails with the message below.
    val deadline = System.currentTimeMillis() + 5_000
    while (!done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return checkNotNull(created) { "container was not created" }
}

@RunWith(AndroidJUnit4::class)
class ContainerManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun createdContainerHasConfigAndPrefixSkeletonAndReloadsEqual() {
        val created = createContainer(context, JSONObject().apply {
            put("name", "winNS-1")
            put("screenSize", "1600x720")
            put("dxwrapper", "dxvk")
            // Drive entries are packed with no separator: D:/sdcard/Download followed by
            // E:/sdcard, as the drivesIterator assertion below reads them back.
            put("drives", "D:/sdcard/DownloadE:/sdcard")
            put("hudMode", 2)
            put("extraData", JSONObject().put("winnsDedicatedGameContainer", true).put("winnsRuntimeFamily", "FEX_ARM64EC"))
        })

        val home = File(RootFS.find(context).rootDir, "home")
        // The first container created gets id 1 and lives at home/xuser-1.
        assertEquals(File(home, "xuser-1"), created.rootDir)
        assertEquals(1, JSONObject(created.configFile.readText()).getInt("id"))
        assertTrue(File(created.rootDir, ".wine/drive_c/windows").isDirectory)
        assertTrue(File(created.rootDir, ".wine/system.reg").isFile)
        assertTrue(File(created.rootDir, ".wine/user.reg").isFile)
        assertTrue(File(created.userDir, "Desktop").isDirectory)

        val reloaded = checkNotNull(ContainerManager(context).getContainerById(1))
        assertEquals(created.configFile.readText(), reloaded.configFile.readText())
        assertEquals("winNS-1", reloaded.name)
        assertEquals("1600x720", reloaded.screenSize)
        assertEquals("dxvk", reloaded.dxWrapper)
        assertEquals(2, reloaded.hudMode)
        assertEquals("true", reloaded.getExtra("winnsDedicatedGameContainer"))
        // The FEX_ARM64EC runtime family in extraData makes the reloaded container a FEX runtime
        // with the ARM64EC wine ABI.
        assertTrue(reloaded.isFexRuntime)
        assertEquals("ARM64EC_AARCH64_WOW64", reloaded.wineAbi)
        assertEquals(listOf("D" to "/sdcard/Download", "E" to "/sdcard"), reloaded.drivesIterator().map { it.letter to it.path })
        assertEquals(2, ContainerManager(context).nextContainerId)

        // Clearing the runtime family and saving makes a later reload report BOX64_WINE.
        reloaded.putExtra("winnsRuntimeFamily", null)
        assertTrue(reloaded.saveData())
        assertEquals("BOX64_WINE", ContainerManager(context).getContainerById(1)?.runtimeFamily)
    }

    @Test
    fun containerReachedThroughSymlinkIsRefused() {
        val home = File(RootFS.find(context).rootDir, "home").apply { mkdirs() }
        val outside = Files.createTempDirectory("outside").toFile()
        File(outside, ".container").writeText(JSONObject().put("id", 7).toString())
        // xuser-7 is a symlink that leads outside home, and its .container claims id 7. The
        // manager must neither load it by id nor list it.
        Files.createSymbolicLink(File(home, "xuser-7").toPath(), outside.toPath())

        assertNull(ContainerManager(context).getContainerById(7))
        assertTrue(ContainerManager(context).containers.isEmpty())
    }

    @Test
    fun shortcutsParseNameExecPathAndExtraDataAndMalformedFilesAreRefused() {
        val container = createContainer(context, JSONObject().put("name", "pc"))
        val desktop = File(container.userDir, "Desktop")
        File(desktop, "Game.desktop").writeText(
            "[Desktop Entry]\nName=My Game\nExec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"D:\\Games\\a.exe\" -w\n" +
                "Type=Application\n\n[Extra Data]\nscreenSize=1280x720\ngraphicsDriverConfig=\n"
        )
        // Broken.desktop lacks the [Desktop Entry] header and is expected to be left out.
        File(desktop, "Broken.desktop").writeText("Name=Broken\nExec=wine start.exe \"C:\\b.exe\"\n")

        val shortcuts = ContainerManager(context).loadShortcuts(null)

        assertEquals(listOf("Game.desktop"), shortcuts.map { it.file.name })
        val shortcut = shortcuts.single()
        assertEquals(container.id, shortcut.container.id)
        assertEquals("My Game", shortcut.name)
        // path keeps what follows wine start.exe in Exec, quotes and arguments included.
        assertEquals("\"D:\\Games\\a.exe\" -w", shortcut.path)
        assertEquals("1280x720", shortcut.getExtra("screenSize"))
        // A key present with an empty value returns the empty string, not the fallback. A missing
        // key returns the fallback, or the empty string when no fallback is given.
        assertEquals("", shortcut.getExtra("graphicsDriverConfig", "version=1"))
        assertEquals("fallback", shortcut.getExtra("box64Preset", "fallback"))
        assertEquals("", shortcut.getExtra("box64Preset"))
    }
}
