package com.caltania.winns.backup.archive

import android.content.Context
import android.util.Log
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.catalog.CatalogRepository
import java.io.File
import java.nio.file.Files

class WinNsBaiduGameArchiveCoordinator(

    private val catalog: CatalogRepository,
    private val context: Context,
) {

    private companion object

    /**
     * Best-effort setup of a launchable shortcut for a restored game. Any exception is logged and
     * swallowed, so a failure here never fails the restore itself.
     */
    private suspend fun ensurePlayableBindingForRestoredGame(
        authorization: CaltaniaArchiveDestinationAuthorization,
        descriptor: GameArchiveOperationDescriptor,
    ) {
        try {
            val rootFile = authorization.destination.toFile()
            if (!rootFile.exists() || !rootFile.isDirectory) return

            val containerManager = ContainerManager(context)
            // The restore binding's container wins over the one parsed from targetId; with
            // neither, nothing is provisioned.
            val containerId = authorization.restoreDestinationBinding?.containerId
                ?: com.caltania.winns.backup.archive.CaltaniaShortcutTargetId.parse(authorization.targetId)?.containerId
                ?: return
            val container = containerManager.getContainerById(containerId) ?: return

            // 1. Runtime recipe recovery path
            if (Files.exists(authorization.destination.resolve(GameArchiveRuntimeRecipe.path_cgErB_4))) {
                GameArchiveRuntimeRecipe.restore_SaM5_4I(
                    context,
                    authorization.destination,
                    containerId,
                    descriptor.gameId_QoOIaOM,
                )
                return
            }

            // 2. Desktop shortcut recovery path
            val bindings = containerManager.loadShortcuts(null).filter { it.container != null && it.container.id == containerId }
            // Either extra key counts as a match, so repeated restores don't add duplicate
            // shortcuts.
            val alreadyBoundToThisGame = bindings.any { shortcut ->
                shortcut.getExtra("canonicalGameId") == descriptor.gameId_QoOIaOM ||
                    shortcut.getExtra("winnsCanonicalGameId") == descriptor.gameId_QoOIaOM
            }
            if (alreadyBoundToThisGame) {
                return
            }

            val mainExe = HandheldGameFolderScanner.findMainExeInFolder(rootFile) ?: return
            val execPath = HandheldGameFolderScanner.toDosPath(mainExe)

            // A failed catalog lookup is tolerated: the title falls back to the folder name and no
            // icon is written.
            val entry = runCatching { catalog.getCatalogEntry(descriptor.gameId_QoOIaOM) }.getOrNull()
            val name = entry?.title?.ifBlank { rootFile.name } ?: rootFile.name
            val icon = entry?.coverUrl.orEmpty()

            // Create a standard Caltania .desktop shortcut in the container
            val container2 = container
            val userDir = container2.userDir
            val desktopDir = File(userDir, "Desktop")
            if (!desktopDir.exists()) desktopDir.mkdirs()

            // Strips characters Windows forbids in file names, e.g. "Half-Life: Source" becomes
            // "Half-Life Source"; a name left empty becomes "Game".
            val safeFileName = name.replace(Regex("""[\\/:*?"<>|]"""), "").trim().ifBlank { "Game" }
            val shortcutFile = File(desktopDir, "$safeFileName.desktop")

            val shortcutContent = buildString {
                append("[Desktop Entry]\n")
                append("Name=$name\n")
                append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"$execPath\"\n")
                append("Type=Application\n")
                append("StartupNotify=true\n")
                if (icon.isNotBlank()) append("Icon=$icon\n")
                append("StartupWMClass=${mainExe.name}\n")
                append("\n")
                append("[Extra Data]\n")
                // Both keys are written so either check above finds this shortcut.
                append("canonicalGameId=${descriptor.gameId_QoOIaOM}\n")
                append("winnsCanonicalGameId=${descriptor.gameId_QoOIaOM}\n")
                if (icon.isNotBlank()) append("winnsCoverUrl=$icon\n")
                append("winnsDedicatedGameContainer=true\n")
                append("forceFullscreen=1\n")
            }
            // An existing shortcut with the same file name is replaced.
            shortcutFile.writeText(shortcutContent)

            val binding = CaltaniaGameContainerBindingPort(context)
            binding.bind_DLXbE1A(
                descriptor.gameId_QoOIaOM,
                "shortcut:$containerId:${shortcutFile.name}",
                containerId,
            )
        } catch (e: Exception) {
            Log.e("WinNsBaiduArchive", "Failed to auto-provision restored game shortcut", e)
        }
    }

}
