package com.caltania.winns

import android.hardware.input.InputManager
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.caltania.container.Container
import com.caltania.core.FileUtils
import com.caltania.core.WineUtils
import dev.obnofen.feature.gamecenter.GameCenterContainerProfileUi
import org.json.JSONObject
import java.io.File

class WinNsActivity : AppCompatActivity(), InputManager.InputDeviceListener {

    /**
     * Writes a .desktop shortcut for the game into the container's Desktop and stores a
     * game-to-container binding. A null container only shows a failure toast.
     */
    private fun createShortcutForContainer(
        activity: WinNsActivity,
        gameTitle: String,
        canonicalGameId: String,
        stableRuntimeGameId: String,
        profile: GameCenterContainerProfileUi,
        dxWrapperValue: String,
        dxWrapperConfigValue: String,
        container: Container?,
    ) {
        if (container != null) {
            WineUtils.createDosdevicesSymlinks(container, true)
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val preferredDir = File(downloadsDir, "Games/$gameTitle")
            val preferredMatchDir = File(downloadsDir, "Games")
                .listFiles()
                ?.firstOrNull { it.isDirectory && it.name.equals(gameTitle, ignoreCase = true) }
            val rootDir = File(downloadsDir, gameTitle)
            val rootMatchDir = downloadsDir.listFiles()
                ?.firstOrNull { it.isDirectory && it.name.equals(gameTitle, ignoreCase = true) }
            // Search order: exact Games/<title>, a case-insensitive match under Games, exact
            // <title> at the Downloads root, then a case-insensitive root match. distinct() drops
            // a match whose path equals the exact directory.
            val candidateDirs = listOf(
                preferredDir,
                preferredMatchDir,
                rootDir,
                rootMatchDir,
            ).filterNotNull().distinct()

            var foundExe: File? = null
            for (gDir in candidateDirs) {
                if (gDir.isDirectory) {
                    // Only three levels deep. An exe named "<title>.exe" (any case) wins over
                    // other candidates.
                    val candidates = gDir.walkTopDown().maxDepth(3).filter { isExeCandidate(it) }.toList()
                    foundExe = candidates.firstOrNull { it.name.equals("$gameTitle.exe", ignoreCase = true) }
                    if (foundExe == null) {
                        // Skip crash reporters, uninstallers, installers and redistributables
                        foundExe = candidates.firstOrNull {
                            val lower = it.name.lowercase()
                            !lower.contains("crash") && !lower.contains("unins") && !lower.contains("setup") && !lower.contains("redist")
                        }
                    }
                    // The first directory that yields any exe ends the search, so later candidates
                    // are never scanned.
                    if (foundExe != null) break
                }
            }

            val targetDosExe = if (foundExe != null) {
                // A null result throws here. A blank result falls back to a D: path relative to
                // Downloads.
                val dosPath = WineUtils.unixToDOSPath(foundExe.absolutePath, container)!!
                if (dosPath.isNotBlank()) {
                    dosPath.replace('\\', '/')
                } else {
                    // For example, Downloads/Games/Foo/bin/Foo.exe becomes
                    // "D:/Games/Foo/bin/Foo.exe".
                    val relativePath = foundExe.absolutePath.removePrefix(downloadsDir.absolutePath).replace('\\', '/').trimStart('/')
                    "D:/$relativePath"
                }
            } else {
                "D:/Games/$gameTitle/$gameTitle.exe"
            }

            val desktop = File(container.userDir, "Desktop")
            if (!desktop.exists()) desktop.mkdirs()
            val shortcutFile = File(desktop, "$gameTitle.desktop")
            // For example, "winns.game.steam.123" gives provider STEAM and external id "123". Any
            // other id gives LOCAL with no external id.
            val canonicalProvider = when {
                canonicalGameId.startsWith("winns.game.steam.") -> "STEAM"
                else -> "LOCAL"
            }
            val canonicalExternalId = if (canonicalProvider == "STEAM") {
                canonicalGameId.removePrefix("winns.game.steam.")
            } else {
                ""
            }
            val content = buildString {
                append("[Desktop Entry]\n")
                append("Name=$gameTitle\n")
                append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"$targetDosExe\"\n")
                append("Type=Application\n")
                append("StartupNotify=true\n")
                append("Icon=\n")
                append("StartupWMClass=${foundExe?.name ?: "$gameTitle.exe"}\n")
                append("\n")
                append("[Extra Data]\n")
                append("winnsRuntimeGameId=$stableRuntimeGameId\n")
                append("runtimeGameId=$stableRuntimeGameId\n")
                // Identity and run-profile keys are written only for a non-blank canonical id,
                // under both prefixed and unprefixed names.
                if (canonicalGameId.isNotBlank()) {
                    append("winnsCanonicalGameId=$canonicalGameId\n")
                    append("canonicalGameId=$canonicalGameId\n")
                    append("winnsGameIdentityProvider=$canonicalProvider\n")
                    if (canonicalExternalId.isNotBlank()) append("winnsGameIdentityExternalId=$canonicalExternalId\n")
                    append("winnsSaveCompatibilityGroup=$canonicalGameId\n")
                    append("gameIdentityProvider=$canonicalProvider\n")
                    if (canonicalExternalId.isNotBlank()) append("gameIdentityExternalId=$canonicalExternalId\n")
                    append("winnsRunProfileId=${profile.id}\n")
                    append("winnsRunProfileRevision=2\n")
                    append("winnsRunProfileSource=CATALOG\n")
                }
                append("dxwrapper=$dxWrapperValue\n")
                append("dxwrapperConfig=$dxWrapperConfigValue\n")
                append("forceFullscreen=1\n")
            }
            FileUtils.writeString(shortcutFile, content)
            // Keyed by the runtime id, so a repeat import overwrites the earlier binding. apply()
            // writes asynchronously.
            val preferences = activity.getSharedPreferences("winns-game-container-bindings", MODE_PRIVATE)
            val record = JSONObject()
            record.put("schemaVersion", 1)
            record.put("targetId", "shortcut:${container.id}:${shortcutFile.name}")
            record.put("canonicalGameId", canonicalGameId)
            record.put("saveCompatibilityGroup", canonicalGameId)
            preferences.edit()
                .putString("binding.$stableRuntimeGameId", record.toString())
                .apply()
            // UI work is posted to the main thread, so this method can run on a worker thread.
            activity.runOnUiThread {
                finishShortcutImport(activity, gameTitle, profile)
            }
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity, "导入容器配置失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
