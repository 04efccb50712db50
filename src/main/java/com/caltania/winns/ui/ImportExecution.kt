/*
 * Imports a scanned game into a container of its own and reports the outcome to the UI.
 * executeImport works out every setting on an IO coroutine, packs them into a container JSON with
 * an extraData block, and passes it to ContainerManager.createContainerAsync. Its callback writes
 * a .desktop shortcut, saves catalog metadata, binds the runtime game id and pre-provisions the
 * profile. Title, ids, dxwrapper and screen size are computed once and written to both the
 * container and the shortcut, so the two agree. The Main-thread helpers below end each run, and
 * the failure helpers clear isImporting.
 */
package com.caltania.winns.ui

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.container.GraphicsDrivers
import com.caltania.container.Shortcut
import com.caltania.core.AppUtils
import com.caltania.core.WineInfo
import com.caltania.core.WineThemeManager
import com.caltania.core.WineUtils
import com.caltania.widget.FrameRating
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.CaltaniaGameContainerProvisioner
import com.caltania.winns.runtime.runtimeTargetGameId
import com.caltania.xenvironment.RootFS
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.model.GameId
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs an import: sets the import flag, works out the run settings for the game, and then creates a
// dedicated container, writes its shortcut file and binds the shortcut to the game.
internal fun executeImport(
    scope: CoroutineScope,
    isImporting: MutableState<Boolean>,
    context: Context,
    catalogRepository: CatalogRepository?,
    gameLibrary: GameLibraryPort,
    onImportComplete: () -> Unit,
    activeCandidate: MutableState<ScannedGameCandidate?>,
    candidate: ScannedGameCandidate,
    entry: CatalogGameEntry?,
    profile: CatalogRunProfile?
) {
    // Set before the coroutine starts, so the busy state shows at once; importFailed and
    // importMissingContainer reset it on their paths.
    isImporting.value = true
    scope.launch(Dispatchers.IO) {
        try {
            val manager = ContainerManager(context)
            val installedWineDir = RootFS.find(context).installedWineDir
            // The profile's Wine version is used only if it is non-blank and a matching entry
            // exists under the installed Wine directory; a profile naming a version that is not
            // installed falls back to the main Wine identifier.
            val candidateWine = profile?.configuration?.wineVersion ?: ""
            val resolvedWineVersion = if (candidateWine.isNotBlank() && File(installedWineDir, candidateWine).exists()) {
                candidateWine
            } else {
                WineInfo.MAIN_WINE_INFO.identifier()
            }
            val gameTitle = entry?.title ?: candidate.deducedTitle
            // Path separators become underscores so the title is a single file name, e.g. "A/B
            // Game" becomes "A_B Game".
            val shortcutFileTitle = gameTitle.replace('/', '_').replace('\\', '_')
            // A catalog id wins; otherwise the title is lowercased and reduced to ASCII letters
            // and digits, e.g. "Half-Life 2" gives "winns.game.local.halflife2". If nothing ASCII
            // is left, as with a title written only in CJK, the second pass keeps Unicode letters
            // and digits; if that is also empty the id is the bare prefix.
            val canonicalGameId = entry?.gameId
                ?: ("winns.game.local." + candidate.deducedTitle.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
                    .ifEmpty { candidate.deducedTitle.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]"), "") })
            val cfg = profile?.configuration
            // Only an explicit "wined3d", in any case, selects wined3d; a null config or any other
            // value gives dxvk.
            val dxWrapperValue = if (cfg?.dxWrapper?.equals("wined3d", ignoreCase = true) == true) "wined3d" else "dxvk"
            // For dxvk, a profile value "dxvk-2.3" becomes "version=2.3|version=2.14.1"; without
            // one the version is 2.4.1.
            val dxWrapperConfigValue = if (dxWrapperValue == "wined3d") {
                "version=10.10|version=2.14.1"
            } else {
                "version=${cfg?.dxvkVersion?.removePrefix("dxvk-") ?: "2.4.1"}|version=2.14.1"
            }
            // Defaults used when no run profile was supplied.
            val profileName = profile?.profileName ?: "高通骁龙 3D 推荐"
            val profileId = profile?.profileId ?: "rp_imported_default"
            val profileRevision = profile?.revision ?: 1
            val resWidth = cfg?.resolution?.width ?: 1280
            val resHeight = cfg?.resolution?.height ?: 720
            // Derived only from the shortcut file name and not from the container id, so the same
            // title yields the same runtime id each time.
            val stableRuntimeGameId = runtimeTargetGameId("shortcut:$shortcutFileTitle.desktop").value
            // With a null entry, the nullable String.equals compares null to "STEAM" and returns
            // false, so the provider is LOCAL.
            val providerName = if (entry?.source.equals("STEAM", ignoreCase = true)) "STEAM" else "LOCAL"
            // The fallback strips the known prefixes, so "winns.game.local.halflife2" gives
            // "halflife2".
            val externalId = entry?.sourceExternalId?.takeIf { it.isNotBlank() }
                ?: canonicalGameId.removePrefix("winns.game.local.").removePrefix("winns.game.steam.")
            val coverUrl = entry?.coverUrl ?: ""

            // These keys mirror the [Extra Data] section of the shortcut written below; note that
            // winnsDedicatedContainer is stored as a string and winnsDedicatedGameContainer as a
            // boolean.
            val extra = JSONObject()
            extra.put("winnsDedicatedContainer", "true")
            extra.put("winnsDedicatedGameContainer", true)
            extra.put("winnsRuntimeGameId", stableRuntimeGameId)
            extra.put("winnsCanonicalGameId", canonicalGameId)
            extra.put("winnsGameIdentityProvider", providerName)
            extra.put("winnsGameIdentityExternalId", externalId)
            // The cover key is left out entirely when there is no cover URL.
            if (coverUrl.isNotBlank()) {
                extra.put("winnsCoverUrl", coverUrl)
            }
            extra.put("winnsProfileSource", "CATALOG")
            extra.put("winnsRunProfileId", profileId)
            extra.put("winnsRunProfileRevision", profileRevision.toString())

            val data = JSONObject()
            data.put("name", "$gameTitle - $profileName")
            data.put("screenSize", "${resWidth}x$resHeight")
            data.put(
                "envVars",
                "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=8192MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform"
            )
            data.put("cpuList", Container.getFallbackCPUList())
            data.put("cpuListWoW64", Container.getFallbackCPUListWoW64())
            data.put("graphicsDriver", cfg?.graphicsDriver ?: GraphicsDrivers.getDefaultDriver(context))
            data.put("dxwrapper", dxWrapperValue)
            data.put("dxwrapperConfig", dxWrapperConfigValue)
            val graphicsDriverVersion = cfg?.graphicsDriverVersion
            // A non-blank driver version gives "version=X|"; otherwise the config is an empty
            // string.
            data.put(
                "graphicsDriverConfig",
                if (!graphicsDriverVersion.isNullOrBlank()) "version=${cfg?.graphicsDriverVersion}|" else ""
            )
            data.put("audioDriver", "pulseaudio")
            data.put("audioDriverConfig", "")
            data.put(
                "wincomponents",
                "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0,xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1"
            )
            val gameFolderPath = candidate.folder.absolutePath
            // Drive letters and paths are concatenated with no separator, e.g.
            // "D:<downloads>E:<external storage>".
            val drives = StringBuilder()
            drives.append("D:")
            drives.append(AppUtils.DIRECTORY_DOWNLOADS)
            drives.append("E:")
            drives.append(Environment.getExternalStorageDirectory().absolutePath)
            // Games on a removable volume (e.g. /storage/XXXX-XXXX/...) get that volume's root as drive F:
            if (gameFolderPath.startsWith("/storage/") && !gameFolderPath.startsWith("/storage/emulated/")) {
                // Splitting "/storage/ABCD-1234/Games/x" gives ["", "storage", "ABCD-1234", ...],
                // so parts[1] and parts[2] rebuild "/storage/ABCD-1234"; the size check guards the
                // parts[2] index.
                val parts = gameFolderPath.split('/')
                if (parts.size >= 3) {
                    drives.append("F:")
                    drives.append("/" + parts[1] + "/" + parts[2])
                }
            }
            data.put("drives", drives.toString())
            data.put("hudMode", FrameRating.Mode.FULL.ordinal)
            data.put("startupSelection", 1.toByte())
            // Matching ignores case; null or any other value maps to INTERMEDIATE.
            val box64Preset = if (cfg?.box64Preset?.equals("performance", ignoreCase = true) == true) {
                "PERFORMANCE"
            } else if (cfg?.box64Preset?.equals("stability", ignoreCase = true) == true) {
                "STABILITY"
            } else {
                "INTERMEDIATE"
            }
            data.put("box64Preset", box64Preset)
            data.put("desktopTheme", WineThemeManager.DEFAULT_DESKTOP_THEME)
            data.put("wineVersion", resolvedWineVersion)
            data.put("extraData", extra)

            // The callback has its own try/catch, so a failure while writing the shortcut is still
            // reported even if the callback runs after the outer try has exited.
            manager.createContainerAsync(data) { container: Container? ->
                try {
                // A null container means creation failed, and the else branch reports it on the
                // main thread.
                if (container != null) {
                    WineUtils.createDosdevicesSymlinks(container, true)
                    val desktopDir = File(container.userDir, "Desktop")
                    if (!desktopDir.exists()) {
                        desktopDir.mkdirs()
                    }
                    val shortcutFile = File(desktopDir, "$shortcutFileTitle.desktop")
                    // The game executable's Unix path is converted to the container's DOS form for
                    // the quoted Exec argument.
                    val dosPath = WineUtils.unixToDOSPath(candidate.mainExe.absolutePath, container)
                    val exeName = candidate.mainExe.name
                    val content = buildString {
                        append("[Desktop Entry]").append('\n')
                        append("Name=$gameTitle").append('\n')
                        append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"$dosPath\"").append('\n')
                        append("Type=Application").append('\n')
                        append("StartupNotify=true").append('\n')
                        append("Icon=$coverUrl").append('\n')
                        // The window class is the executable's file name, e.g. "game.exe".
                        append("StartupWMClass=$exeName").append('\n')
                        append('\n')
                        append("[Extra Data]").append('\n')
                        append("canonicalGameId=$canonicalGameId").append('\n')
                        append("winnsCanonicalGameId=$canonicalGameId").append('\n')
                        append("winnsGameIdentityProvider=$providerName").append('\n')
                        append("winnsGameIdentityExternalId=$externalId").append('\n')
                        if (coverUrl.isNotBlank()) {
                            append("winnsCoverUrl=$coverUrl").append('\n')
                        }
                        append("winnsRuntimeGameId=$stableRuntimeGameId").append('\n')
                        append("winnsDedicatedContainer=true").append('\n')
                        append("winnsDedicatedGameContainer=true").append('\n')
                        append("winnsRunProfileId=$profileId").append('\n')
                        append("winnsRunProfileRevision=$profileRevision").append('\n')
                        append("forceFullscreen=1").append('\n')
                        append("dxwrapper=$dxWrapperValue").append('\n')
                        append("dxwrapperConfig=$dxWrapperConfigValue").append('\n')
                        append("screenSize=${resWidth}x$resHeight").append('\n')
                        // Without a profile driver, the shortcut names "turnip,gladio", while the
                        // container data above uses GraphicsDrivers.getDefaultDriver.
                        append("graphicsDriver=" + (cfg?.graphicsDriver ?: "turnip,gladio")).append('\n')
                        val shortcutDriverVersion = cfg?.graphicsDriverVersion
                        append(
                            "graphicsDriverConfig=" +
                                if (!shortcutDriverVersion.isNullOrBlank()) "version=${cfg?.graphicsDriverVersion}|" else ""
                        ).append('\n')
                        // Only an explicit "pulseaudio" keeps PulseAudio in the shortcut; anything
                        // else, including no profile, writes alsa, although the container data
                        // always says pulseaudio.
                        val audioDriver = if (cfg?.audioDriver?.equals("pulseaudio", ignoreCase = true) == true) "pulseaudio" else "alsa"
                        append("audioDriver=$audioDriver").append('\n')
                        // The raw preset is upper-cased here, so an unrecognised value is kept as
                        // written, whereas the container data maps it to INTERMEDIATE.
                        append("box64Preset=" + (cfg?.box64Preset ?: "intermediate").uppercase(Locale.ROOT)).append('\n')
                        // The == true check lets cfg be smart-cast as non-null on the next line;
                        // entries are joined as "A=1 B=2", and the line is omitted when there are
                        // none.
                        if (cfg?.environmentVariables?.isNotEmpty() == true) {
                            val envVars = cfg.environmentVariables.entries.joinToString(" ") { "${it.key}=${it.value}" }
                            append("envVars=$envVars").append('\n')
                        }
                    }
                    // writeText replaces any existing shortcut with the same file name.
                    shortcutFile.writeText(content)

                    // Without a catalog match, a local stub entry is built whose id is the derived
                    // canonical id and whose external id is the raw deduced title.
                    val metadataEntry = entry ?: CatalogGameEntry(
                        gameId = canonicalGameId,
                        title = gameTitle,
                        publisher = "本地导入",
                        developer = "本地导入",
                        category = "本地",
                        summary = "本机导入游戏：$gameTitle",
                        source = "LOCAL",
                        sourceExternalId = candidate.deducedTitle
                    )
                    // The metadata save runs in its own coroutine and is not awaited, so the
                    // completion notifier may run before it finishes.
                    scope.launch(Dispatchers.IO) {
                        saveCatalogMetadata(catalogRepository, metadataEntry)
                    }

                    // The binding target includes the container id, e.g.
                    // "shortcut:<containerId>:<title>.desktop", unlike the string used for the
                    // runtime id.
                    val targetId = "shortcut:${container.id}:${shortcutFile.name}"
                    // Binding and provisioning failures are swallowed by runCatching, so the
                    // import is still reported as complete.
                    runCatching {
                        CaltaniaGameContainerBindingPort(context).bind(GameId(stableRuntimeGameId), targetId, container.id)
                    }
                    runCatching {
                        val provisioner = CaltaniaGameContainerProvisioner(context)
                        val shortcut = Shortcut(container, shortcutFile)
                        // Pre-provisioning happens only when a run profile was chosen.
                        if (profile != null) {
                            provisioner.preProvisionShortcut(shortcut, canonicalGameId, listOf(profile))
                        }
                    }
                    // The completion notifier shows a Toast, refreshes the library and writes
                    // Compose state, so it runs on the main thread.
                    scope.launch(Dispatchers.Main) {
                        ImportCompletionNotifier(candidate, gameTitle, context, gameLibrary, onImportComplete, isImporting, activeCandidate).complete()
                    }
                } else {
                    scope.launch(Dispatchers.Main) {
                        importMissingContainer(context, isImporting)
                    }
                }
                } catch (e: Exception) {
                    // Any failure inside the callback is logged, then a toast is shown and the
                    // flag cleared on the main thread.
                    Log.e("WinNS_Import", "executeImport error", e)
                    scope.launch(Dispatchers.Main) {
                        importFailed(context, e, isImporting)
                    }
                }
            }
        } catch (e: Exception) {
            // Covers failures while preparing the data or starting container creation, before the
            // callback is involved.
            Log.e("WinNS_Import", "executeImport error", e)
            scope.launch(Dispatchers.Main) {
                importFailed(context, e, isImporting)
            }
        }
    }
}

/**
 * Stores the catalog entry. A null repository makes this a no-op, and any exception is logged as a
 * warning and not rethrown.
 */
private suspend fun saveCatalogMetadata(
    catalogRepository: CatalogRepository?,
    metadataEntry: CatalogGameEntry
) {
    runCatching {
        catalogRepository?.saveCatalogEntry(metadataEntry)
    }.onFailure {
        Log.w("WinNS_Import", "保存本地库元数据失败", it)
    }
}

/**
 * Shows a success toast, clears the busy flag, runs the caller's callback, then clears the active
 * candidate; it touches Toast and Compose state, so it must run on the main thread.
 */
private fun finishImport(
    candidate: ScannedGameCandidate,
    gameTitle: String,
    context: Context,
    gameLibrary: GameLibraryPort,
    onImportComplete: () -> Unit,
    isImporting: MutableState<Boolean>,
    activeCandidate: MutableState<ScannedGameCandidate?>
) {
    Toast.makeText(context, "成功导入游戏并为您分配了独立专属启动容器", Toast.LENGTH_LONG).show()
    isImporting.value = false
    onImportComplete()
    activeCandidate.value = null
}

private fun importFailed(
    context: Context,
    e: Exception,
    isImporting: MutableState<Boolean>
) {
    // The message is interpolated as-is, so an exception with no message shows the text "null".
    Toast.makeText(context, "导入异常: ${e.message}", Toast.LENGTH_LONG).show()
    isImporting.value = false
}

private fun importMissingContainer(
    context: Context,
    isImporting: MutableState<Boolean>
) {
    // Used when container creation hands back null rather than throwing.
    Toast.makeText(context, "应用专属容器创建失败，请稍后重试", Toast.LENGTH_LONG).show()
    isImporting.value = false
}
