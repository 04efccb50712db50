/*
 * Checks WineUtils path mapping against a container whose drives are D: on /sdcard/Download and E:
 * on /sdcard, with C: as the prefix's drive_c and Z: as the filesystem root. It also checks the
 * dosdevices symlinks that createDosdevicesSymlinks writes.
 */
package com.caltania.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.createContainer
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WineUtilsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dosAndUnixPathsMapBothWaysThroughDriveLetters() {
        val container = createContainer(context, JSONObject().put("drives", "D:/sdcard/DownloadE:/sdcard"))
        val driveC = File(container.rootDir, ".wine/drive_c").path

        assertEquals("$driveC/Games/a.exe", WineUtils.dosToUnixPath("C:\\Games\\a.exe", container))
        // Drive letters match regardless of case, as the lowercase d: shows.
        assertEquals("/sdcard/Download/Games/b.exe", WineUtils.dosToUnixPath("d:\\Games\\b.exe", container))
        assertEquals("/etc/hosts", WineUtils.dosToUnixPath("Z:\\etc\\hosts", container))
        // An unmapped letter, or a path with no drive at all, yields an empty string rather than
        // null.
        assertEquals("", WineUtils.dosToUnixPath("Q:\\nowhere.exe", container))
        assertEquals("", WineUtils.dosToUnixPath("Games\\a.exe", container))

        assertEquals("C:\\Games\\a.exe", WineUtils.unixToDOSPath("$driveC/Games/a.exe", container))
        // D: lies inside E:, so the longer root wins.
        assertEquals("D:\\Games\\b.exe", WineUtils.unixToDOSPath("/sdcard/Download/Games/b.exe", container))
        assertEquals("E:\\Music", WineUtils.unixToDOSPath("/sdcard/Music", container))
        // A path under no mapped drive falls to Z:, while a relative path maps to null.
        assertEquals("Z:\\etc\\hosts", WineUtils.unixToDOSPath("/etc/hosts", container))
        assertNull(WineUtils.unixToDOSPath("relative/path", container))

        WineUtils.createDosdevicesSymlinks(container, true)
        val dosdevices = File(container.rootDir, ".wine/dosdevices")
        // c: links relatively to ../drive_c, while d: links to its absolute host path.
        assertEquals("../drive_c", Files.readSymbolicLink(File(dosdevices, "c:").toPath()).toString())
        assertEquals("/sdcard/Download", Files.readSymbolicLink(File(dosdevices, "d:").toPath()).toString())
    }
}
