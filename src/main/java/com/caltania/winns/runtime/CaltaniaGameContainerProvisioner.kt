/*
 * Attaches a per-game runtime configuration to an existing Winlator-style desktop shortcut by
 * writing keys into the shortcut's extra data. `ensure` holds a process-wide mutex and a
 * non-blocking save lease, then runs `ensureLocked` on the IO dispatcher. `ensureLocked` validates
 * the game id, resolves the shortcut from its target id, picks catalog run-profile candidates for
 * this device, checks them against installed components and the prefix's Wine version, and falls
 * back to a profile derived from the shortcut's own settings. It then writes the metadata, unless
 * a pinned local override or a preserved dedicated profile means the shortcut is left unchanged.
 * `preProvisionShortcut` applies only catalog candidates without taking the mutex, and
 * `recoverSupersededShortcuts` moves backed-up shortcut files back onto the container Desktop
 * before metadata is rewritten.
 */
package com.caltania.winns.runtime

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.preference.PreferenceManager
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.container.DXWrappers
import com.caltania.container.GraphicsDrivers
import com.caltania.container.Shortcut
import com.caltania.container.ShortcutRuntimePolicy
import com.caltania.core.DefaultVersion
import com.caltania.core.EnvVars
import com.caltania.core.GPUHelper
import com.caltania.core.GeneralComponents
import com.caltania.core.WineInfo
import com.caltania.winns.backup.save.CaltaniaSaveRuntimeGate
import com.caltania.winns.runtime.profile.RunProfileContainerMapper
import com.caltania.winns.runtime.profile.RunProfileDeviceFacts
import com.caltania.winns.runtime.profile.RunProfileDeviceSelector
import com.caltania.winns.runtime.profile.RunProfileSelection
import com.caltania.winns.runtime.profile.CaltaniaContainerProvisioningData
import com.caltania.winns.runtime.profile.CaltaniaRunProfileDefaults
import com.caltania.xenvironment.RootFS
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.RunProfileEnvironmentPolicy
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds no state besides the application context; serialization across instances comes from the
 * mutex in the companion object.
 */
class CaltaniaGameContainerProvisioner(context: Context) {
    /**
     * The application context is used for preferences, system services, the files directories and
     * component lookups, so the provisioner does not keep a caller's Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * Restores shortcut files left in the superseded-backup, shared-shortcut and
     * download staging directories back into the container's Desktop.
     * Any error is ignored.
     */
    internal fun recoverSupersededShortcuts(container: Container) {
        // `runCatching` is inline, so the `return` taken when there is no Desktop directory leaves
        // the whole method. Any exception, such as a failed listing or copy, ends the recovery
        // silently.
        runCatching {
            val desktopDir = File(container.userDir, "Desktop").takeIf { it.isDirectory } ?: return
            val archiveDir = File(desktopDir, ".winns-superseded")
            if (archiveDir.isDirectory) {
                archiveDir.listFiles().orEmpty().forEach { backup ->
                    when {
                        backup.isFile && backup.name.endsWith(".desktop.bak") -> {
                            // The archive name is cut at ".from-" and the extension is added back,
                            // e.g. "Game.from-7.desktop.bak" becomes "Game.desktop".
                            val original = File(desktopDir, backup.name.substringBefore(".from-") + ".desktop")
                            // A file already on the Desktop wins and the backup is discarded. The
                            // rename result is not checked, so a backup that fails to move stays
                            // for the next call.
                            if (original.exists()) backup.delete() else backup.renameTo(original)
                        }
                        // Windows shortcut backups are restored the same way.
                        backup.isFile && backup.name.endsWith(".lnk.bak") -> {
                            val original = File(desktopDir, backup.name.substringBefore(".from-") + ".lnk")
                            if (original.exists()) backup.delete() else backup.renameTo(original)
                        }
                    }
                }
                // The archive directory is removed only once nothing is left in it, so files
                // matching neither suffix keep it alive.
                if (archiveDir.list().isNullOrEmpty()) archiveDir.delete()
            }
            val shareHiddenDir = File(container.rootDir, ".winns-shared-shortcuts")
            if (shareHiddenDir.isDirectory) {
                shareHiddenDir.listFiles().orEmpty().forEach { hidden ->
                    if (hidden.isFile && hidden.name.endsWith(".bak")) {
                        // Here the part before ".from-" is used as the full Desktop name, so the
                        // hidden name already carries its extension, e.g.
                        // "Game.desktop.from-share.bak" becomes "Game.desktop".
                        val original = File(desktopDir, hidden.name.substringBefore(".from-"))
                        if (original.exists()) hidden.delete() else hidden.renameTo(original)
                    }
                }
                if (shareHiddenDir.list().isNullOrEmpty()) shareHiddenDir.delete()
            }
            // Staged .desktop files in the app's own Download folder (not the shared one, where any
            // app can place files) are copied back when missing from Desktop.
            val stagingDir = File(
                appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                ".winns-staging/shortcuts",
            )
            if (stagingDir.isDirectory) {
                stagingDir.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".desktop") }
                    ?.forEach { staged ->
                        val original = File(desktopDir, staged.name)
                        // Staged files are copied, not moved, and never deleted, so a staged
                        // shortcut that is removed from the Desktop is copied back on every later
                        // call.
                        if (!original.exists()) staged.copyTo(original)
                    }
            }
        }
    }

    /** One writer owns the check/create/update transaction for all targets. */
    suspend fun ensure(
        targetId: String,
        canonicalGameId: String,
        profiles: List<CatalogRunProfile>,
    ): GameContainerProvisioningResult = mutex.withLock {
        // The save gate is tried without waiting. A null lease means a game or save operation is
        // active, so the call is rejected before any work is done and no lease needs closing.
        val saveLease = CaltaniaSaveRuntimeGate.tryBeginSaveOperation()
            ?: return@withLock GameContainerProvisioningResult.Rejected(
                "当前有游戏运行或存档操作正在进行，请结束后重试",
            )
        try {
            // `ensureLocked` loads shortcuts, reads preferences and touches files, so it runs on
            // the IO dispatcher while the mutex is still held.
            withContext(Dispatchers.IO) {
                ensureLocked(targetId, canonicalGameId, profiles)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first because the generic `Exception` catch below would
            // otherwise turn a cancelled coroutine into a `Rejected` result.
            throw e
        } catch (e: Exception) {
            // Any thrown error, including `checkNotNull` failures in `mapUserConfiguration`,
            // becomes a rejection. A null or blank message falls back to the generic
            // creation-failed text.
            GameContainerProvisioningResult.Rejected(
                e.message?.takeIf { it.isNotBlank() } ?: "创建游戏专属容器失败",
            )
        } finally {
            // Runs on every exit once the lease was obtained, including cancellation, so the save
            // gate is always released.
            saveLease.close()
        }
    }

    /**
     * Performs the checks in a fixed order and returns at the first failure. It must only be
     * called under the mutex and the save lease taken in `ensure`.
     */
    private fun ensureLocked(
        targetId: String,
        canonicalGameId: String,
        profiles: List<CatalogRunProfile>,
    ): GameContainerProvisioningResult {
        // `matches` needs the whole string to fit: "winns.game.steam.570" passes,
        // "winns.game.steam.0570" fails on the leading zero, and local ids allow 1–64 letters,
        // digits, '_', '.' or '-'.
        if (!CANONICAL_GAME_ID_PATTERN.matches(canonicalGameId)) {
            return GameContainerProvisioningResult.Rejected("游戏身份格式无效，已拒绝创建容器")
        }
        val manager = ContainerManager(appContext)
        // A null result covers both a malformed target id and a shortcut that no longer exists.
        val source = resolveShortcut(manager, targetId)
            ?: return GameContainerProvisioningResult.Rejected("所选游戏快捷方式已经变化，请刷新后重试")
        val existingCanonicalGameId = source.getExtra("winnsCanonicalGameId")
        // A blank stored id means the shortcut has not been bound yet, so any valid id is
        // accepted. Only a different non-blank id is refused.
        if (existingCanonicalGameId.isNotBlank() && existingCanonicalGameId != canonicalGameId) {
            return GameContainerProvisioningResult.Rejected("游戏身份与快捷方式不一致，请刷新后重试")
        }
        // The pinned flag is read here but acted on only after validation, so a pinned shortcut
        // must still pass the component and prefix checks.
        val localRuntimeOverride = LocalRuntimeOverridePolicy.isPinned(
            source.getExtra("winnsLocalRuntimeOverride"),
        )
        // A valid stored runtime id is reused so it stays stable across re-provisioning. Otherwise
        // it is derived from the target id.
        val runtimeGameId = source.getExtra("winnsRuntimeGameId")
            .takeIf(::isRuntimeTargetGameId)
            ?: runtimeTargetGameId(targetId).value
        // The selector yields catalog candidates, a request to use the user's own configuration,
        // or a rejection with a reason.
        val selection = RunProfileDeviceSelector.select(
            canonicalGameId = canonicalGameId,
            profiles = profiles,
            device = readDeviceFacts(),
        )
        // The default graphics driver seeds the defaults that `RunProfileContainerMapper` receives
        // for every candidate.
        val device = GraphicsDrivers.getDefaultDriver(appContext)
        val defaults = CaltaniaRunProfileDefaults(device)

        // Each candidate is mapped and then validated. A candidate fails if a component is
        // missing, or if it needs a Wine version other than the container's while the container is
        // not on the main Wine version.
        val prepared = when (selection) {
            is RunProfileSelection.Candidates -> LocalRuntimeOverridePolicy.preflightCandidates(
                localRuntimeOverrideValue = source.getExtra("winnsLocalRuntimeOverride"),
                candidates = selection.profiles,
                map = { RunProfileContainerMapper.map(it, defaults) },
                validate = { mapped ->
                    validateInstalledComponents(mapped) ?: when {
                        // Example: a container on a non-main Wine "X" rejects a profile needing
                        // "Y", because the prefix would have to be migrated. A container on the
                        // main Wine version accepts any profile version here.
                        mapped.wineVersion == source.container.wineVersion ||
                            WineInfo.isMainWineVersion(source.container.wineVersion) -> null
                        else -> "该配置需要将现有 Prefix 从 ${source.container.wineVersion} 迁移到 " +
                            mapped.wineVersion
                    }
                },
            )
            // The selector itself asked for the user configuration, so no catalog candidate is
            // tried.
            RunProfileSelection.UserConfiguration -> RunProfileCandidatePreflightResult.UseUserConfiguration
            is RunProfileSelection.Rejected -> return GameContainerProvisioningResult.Rejected(selection.reason)
        }
        // True only when a catalog candidate survived preflight. It later decides the
        // "CATALOG"/"USER" source tag, clears the override and enables the drift check.
        val profileCandidateUsable = prepared is RunProfileCandidatePreflightResult.Ready
        val profile = when (prepared) {
            is RunProfileCandidatePreflightResult.Ready -> prepared.mapped
            // Reached whenever preflight yields `UseUserConfiguration`, whether the selector asked
            // for it or the preflight chose it.
            RunProfileCandidatePreflightResult.UseUserConfiguration -> mapUserConfiguration(
                source,
                canonicalGameId,
                runtimeGameId,
            )
        }
        // The user-configuration profile has not been validated yet; a catalog profile is simply
        // checked again.
        validateInstalledComponents(profile)?.let {
            return GameContainerProvisioningResult.Rejected(it)
        }
        // The same prefix rule as in preflight, now also covering the user-configuration profile.
        if (
            profile.wineVersion != source.container.wineVersion &&
            !WineInfo.isMainWineVersion(source.container.wineVersion)
        ) {
            return GameContainerProvisioningResult.Rejected(
                "该配置需要将现有 Prefix 从 ${source.container.wineVersion} 迁移到 ${profile.wineVersion}；" +
                    "为避免损坏存档与注册表，本次未自动切换",
            )
        }

        // A pinned local override is only validated. Its metadata is never rewritten, even when a
        // catalog profile was usable.
        if (localRuntimeOverride) return GameContainerProvisioningResult.Ready(targetId(source))

        if (profileCandidateUsable) {
            // Captures what was previously applied to the container itself. A non-numeric stored
            // revision becomes null, and `runtimeSettingsMatchProfile` compares every runtime
            // field with the new profile.
            val appliedDedicated = AppliedDedicatedCatalogProfile(
                dedicated = source.container.getExtra("winnsDedicatedGameContainer") == "true",
                runtimeGameId = source.container.getExtra("winnsRuntimeGameId"),
                catalogBacked = source.container.getExtra("winnsRunProfileSource") == "CATALOG",
                profileId = source.container.getExtra("winnsRunProfileId"),
                revision = source.container.getExtra("winnsRunProfileRevision").toIntOrNull(),
                bindingSignature = source.container.getExtra("winnsRunProfileBindingSignature"),
                runtimeSettingsMatchProfile = containerMatchesProfile(source.container, profile),
            )
            // When the policy says the dedicated container's applied profile should be kept, the
            // newer catalog profile is not written to the shortcut.
            if (
                DedicatedCatalogProfileDriftPolicy.shouldPreserve(
                    applied = appliedDedicated,
                    expectedRuntimeGameId = runtimeGameId,
                    currentProfileId = profile.profileId,
                    currentRevision = profile.revision,
                    currentBindingSignature = profile.bindingSignature,
                )
            ) {
                // The applied dedicated profile is kept; only the shortcut's current
                // configuration is validated and the shortcut is left unchanged.
                val userProfile = mapUserConfiguration(source, canonicalGameId, runtimeGameId)
                // Even a preserved shortcut is rejected if the components its own settings need
                // are missing.
                validateInstalledComponents(userProfile)?.let {
                    return GameContainerProvisioningResult.Rejected(it)
                }
                return GameContainerProvisioningResult.Ready(targetId(source))
            }
        }

        // Restore leftover shortcut backups before rewriting the shortcut metadata.
        recoverSupersededShortcuts(source.container)
        // Passing `profileCandidateUsable` tags the write as CATALOG or USER. An update that
        // changes nothing still counts as ready.
        val ready = updateShortcutMetadata(source.file, canonicalGameId, runtimeGameId, profile, profileCandidateUsable)
        return if (ready) {
            GameContainerProvisioningResult.Ready(targetId(source))
        } else {
            // Reached when the atomic update reports something other than completed or unchanged.
            GameContainerProvisioningResult.Rejected("无法原地更新快捷方式运行配置")
        }
    }

    /**
     * A synchronous variant that takes neither the mutex nor the save lease and applies only
     * catalog candidates. It never falls back to the user configuration, and it returns false for
     * every case where it does not write.
     */
    internal fun preProvisionShortcut(
        shortcut: Shortcut,
        canonicalGameId: String,
        profiles: List<CatalogRunProfile>,
    ): Boolean {
        if (profiles.isEmpty()) return false
        // The override policy decides from the stored override value whether automatic
        // provisioning may touch this shortcut.
        if (!LocalRuntimeOverridePolicy.mayAutoProvision(shortcut.getExtra("winnsLocalRuntimeOverride"))) {
            return false
        }
        val selection = RunProfileDeviceSelector.select(
            canonicalGameId = canonicalGameId,
            profiles = profiles,
            device = readDeviceFacts(),
        )
        val defaults = CaltaniaRunProfileDefaults(GraphicsDrivers.getDefaultDriver(appContext))
        if (selection !is RunProfileSelection.Candidates) return false
        // Anything other than `Ready` makes the method return false, so the mismatch text below is
        // never shown.
        val prepared = RunProfileCandidatePreflight.firstUsable(
            profiles = selection.profiles,
            map = { RunProfileContainerMapper.map(it, defaults) },
            validate = { mapped ->
                validateInstalledComponents(mapped) ?: when {
                    // Same prefix-version rule as `ensureLocked`, applied to the shortcut's own
                    // container.
                    mapped.wineVersion == shortcut.container.wineVersion ||
                        WineInfo.isMainWineVersion(shortcut.container.wineVersion) -> null
                    else -> "Prefix version mismatch"
                }
            },
        )
        if (prepared !is RunProfileCandidatePreflightResult.Ready) return false
        val profile = prepared.mapped
        val runtimeGameId = shortcut.getExtra("winnsRuntimeGameId")
            .takeIf(::isRuntimeTargetGameId)
            ?: runtimeTargetGameId(targetId(shortcut)).value
        // Always written as a catalog profile, which tags the source CATALOG and clears any local
        // override.
        return updateShortcutMetadata(shortcut.file, canonicalGameId, runtimeGameId, profile, true)
    }

    /**
     * Expects "shortcut:<containerId>:<name>.desktop", e.g. "shortcut:3:Game.desktop" gives
     * container 3 and "Game.desktop". Any other prefix returns null.
     */
    private fun resolveShortcut(manager: ContainerManager, targetId: String): Shortcut? {
        if (!targetId.startsWith("shortcut:")) return null
        val identity = targetId.removePrefix("shortcut:")
        // With no ':' after the prefix, e.g. "shortcut:Game.desktop", the else branch matches by
        // file name alone.
        val separatorIndex = identity.indexOf(':')
        return if (separatorIndex > 0) {
            val containerId = identity.substring(0, separatorIndex).toIntOrNull() ?: return null
            val fileName = identity.substring(separatorIndex + 1)
            // Rejects container ids of zero or below, non-.desktop names and any name containing a
            // path separator.
            if (containerId <= 0 || !fileName.endsWith(".desktop") || fileName.contains('/') || fileName.contains('\\')) {
                return null
            }
            // Directory entries are skipped; the first shortcut with both the same container id
            // and the same file name is returned.
            manager.loadShortcuts(null).firstOrNull {
                !it.file.isDirectory && it.container.id == containerId && it.file.name == fileName
            }
        } else {
            // Target without a container id: match by file name only.
            val fileName = identity
            if (!fileName.endsWith(".desktop") || fileName.contains('/') || fileName.contains('\\')) return null
            // Without a container id, the first shortcut with that file name in any container
            // wins.
            manager.loadShortcuts(null).firstOrNull {
                !it.file.isDirectory && it.file.name == fileName
            }
        }
    }

    /**
     * Writes the profile through `AtomicShortcutExtraDataFile` rooted at the app's files
     * directory. A null value (override, blank envVars) clears the key, while FEX fields are only
     * included when present. `Completed` and `Unchanged` map to true and any other outcome to
     * false.
     */
    private fun updateShortcutMetadata(
        shortcutFile: File,
        canonicalGameId: String,
        runtimeGameId: String,
        profile: CaltaniaContainerProvisioningData,
        profileCandidateUsable: Boolean,
    ): Boolean = when (AtomicShortcutExtraDataFile(appContext.filesDir.toPath())
        .update(shortcutFile.toPath()) {
            buildMap<String, String?> {
                put("winnsCanonicalGameId", canonicalGameId)
                put("winnsRuntimeGameId", runtimeGameId)
                put("winnsRunProfileId", profile.profileId)
                // Stored as text and read back with `toIntOrNull` when building the
                // applied-profile snapshot.
                put("winnsRunProfileRevision", profile.revision.toString())
                put("winnsRunProfileBindingSignature", profile.bindingSignature)
                put("winnsRuntimeFamily", profile.runtimeFamily)
                put("winnsHostAbi", profile.hostAbi)
                put("winnsWineAbi", profile.wineAbi)
                put("winnsGuestMachine", profile.guestMachine)
                put("winnsBox64Version", profile.box64Version)
                profile.fexVersion?.let { put("winnsFexVersion", it) }
                profile.fexPreset?.let { put("winnsFexPreset", it) }
                put("winnsRunProfileSource", if (profileCandidateUsable) "CATALOG" else "USER")
                // A catalog-backed profile clears the local runtime override.
                if (profileCandidateUsable) put("winnsLocalRuntimeOverride", null)
                put("dxwrapper", profile.dxWrapper)
                put("dxwrapperConfig", profile.dxWrapperConfig)
                // Fullscreen is forced for every provisioned shortcut regardless of profile.
                put("forceFullscreen", "1")
                put("screenSize", profile.screenSize)
                put("graphicsDriver", profile.graphicsDriver)
                put("graphicsDriverConfig", profile.graphicsDriverConfig)
                put("audioDriver", profile.audioDriver)
                put("audioDriverConfig", profile.audioDriverConfig)
                put("box64Preset", profile.box64Preset)
                put("envVars", profile.envVars.takeIf { it.isNotBlank() })
            }
        }) {
        is ShortcutExtraDataUpdate.Completed,
        is ShortcutExtraDataUpdate.Unchanged,
        -> true
        else -> false
    }

    /**
     * Builds a profile from the shortcut's effective settings. Shortcut extras override container
     * values, and the binding signature hashes the fields that define the runtime.
     */
    private fun mapUserConfiguration(
        shortcut: Shortcut,
        canonicalGameId: String,
        runtimeGameId: String,
    ): CaltaniaContainerProvisioningData {
        val container = shortcut.container
        // Shortcut environment variables overlay the container's.
        val mergedEnvironment = EnvVars(container.envVars)
            .apply { putAll(shortcut.getExtra("envVars")) }
        // Copies the merged `EnvVars` into a plain map so the catalog environment policy can
        // sanitize it.
        val rawEnvironment = buildMap<String, String> {
            for (key in mergedEnvironment) put(key, mergedEnvironment.get(key))
        }
        val environment = RunProfileEnvironmentPolicy.sanitize(rawEnvironment)
        // Only the raw keys that `isProtected` flags are reported as dropped; no invalid variables
        // are reported for user configurations.
        val blocked = rawEnvironment.keys.filterTo(linkedSetOf()) { RunProfileEnvironmentPolicy.isProtected(it) }
        val graphicsDriver = shortcut.getExtra("graphicsDriver", container.graphicsDriver)
        val graphicsDriverConfig = shortcut.getExtra("graphicsDriverConfig", container.graphicsDriverConfig)
        val dxwrapper = ShortcutRuntimePolicy.getDXWrapper(shortcut)
        val dxwrapperConfig = ShortcutRuntimePolicy.getDXWrapperConfig(shortcut)
        // Uses the same preference and "0.4.0" fallback that `validateInstalledComponents` reads,
        // so the Box64 version check passes for user configurations.
        val box64Version = PreferenceManager.getDefaultSharedPreferences(appContext)
            .getString("box64_version", "0.4.0")
            .orEmpty()
            .ifBlank { "0.4.0" }
        // Insertion order is kept so the joined text, and therefore the signature, is
        // reproducible. Reordering or adding fields changes every signature that
        // `containerMatchesProfile` compares. Environment entries are joined with NUL characters
        // so they cannot be confused with the newline-separated fields.
        val runtimeFingerprintFields = linkedMapOf(
            "canonicalGameId" to canonicalGameId,
            "runtimeGameId" to runtimeGameId,
            "screenSize" to shortcut.getExtra("screenSize", container.screenSize),
            "wineVersion" to container.wineVersion,
            "box64Version" to box64Version,
            "box64Preset" to shortcut.getExtra("box64Preset", container.box64Preset),
            "cpuList" to container.getCPUList(true),
            "cpuListWoW64" to container.getCPUListWoW64(true),
            "graphicsDriver" to graphicsDriver,
            "graphicsDriverConfig" to graphicsDriverConfig,
            "dxWrapper" to dxwrapper,
            "dxWrapperConfig" to dxwrapperConfig,
            "audioDriver" to shortcut.getExtra("audioDriver", container.audioDriver),
            "audioDriverConfig" to shortcut.getExtra("audioDriverConfig", container.audioDriverConfig),
            "environment" to environment.entries.joinToString("\u0000") { "${it.key}=${it.value}" },
        )
        // Missing extras default by family; e.g. "FEX_ARM64EC" with no extras gives
        // AARCH64_BIONIC, ARM64EC_AARCH64_WOW64 and ARM64EC, while any other family gets the
        // glibc/x86_64/AMD64 values.
        val family = container.getExtra("winnsRuntimeFamily", "BOX64_WINE")
        val hostAbi = container.getExtra(
            "winnsHostAbi",
            if (family == "FEX_ARM64EC") "AARCH64_BIONIC" else "AARCH64_GLIBC",
        )
        val wineAbi = container.getExtra(
            "winnsWineAbi",
            if (family == "FEX_ARM64EC") "ARM64EC_AARCH64_WOW64" else "X86_64_WOW64",
        )
        val guestMachine = container.getExtra(
            "winnsGuestMachine",
            if (family == "FEX_ARM64EC") "ARM64EC" else "AMD64",
        )
        // Blank FEX extras become null, so the FEX check later falls back to its default version.
        val fexVersion = container.getExtra("winnsFexVersion").takeIf(String::isNotBlank)
        val fexPreset = container.getExtra("winnsFexPreset").takeIf(String::isNotBlank)
        // Lowercase hex SHA-256 of the "key=value" lines joined by newlines.
        val bindingSignature = sha256(
            runtimeFingerprintFields.entries.joinToString("\n") { "${it.key}=${it.value}" },
        )
        // The id and revision are fixed, so user profiles differ only by signature. Uppercasing
        // turns "performance" into "PERFORMANCE", while an unknown preset such as "custom" becomes
        // "INTERMEDIATE". Any null among the `checkNotNull` fields throws, and `ensure` reports
        // that as a rejection.
        return CaltaniaContainerProvisioningData(
            profileId = "winns.user.configuration",
            canonicalGameId = canonicalGameId,
            revision = 1,
            profileName = "本机游戏配置",
            runtimeFamily = family,
            hostAbi = hostAbi,
            wineAbi = wineAbi,
            guestMachine = guestMachine,
            screenSize = checkNotNull(runtimeFingerprintFields["screenSize"]),
            wineVersion = checkNotNull(runtimeFingerprintFields["wineVersion"]),
            box64Version = box64Version,
            box64Preset = checkNotNull(runtimeFingerprintFields["box64Preset"]).uppercase().let {
                // Unknown presets fall back to INTERMEDIATE.
                if (it in BUILTIN_BOX64_PRESETS) it else "INTERMEDIATE"
            },
            fexVersion = fexVersion,
            fexPreset = fexPreset,
            cpuAffinityMask = 0L,
            cpuList = runtimeFingerprintFields["cpuList"],
            cpuListWoW64 = runtimeFingerprintFields["cpuListWoW64"],
            graphicsDriver = graphicsDriver,
            graphicsDriverConfig = graphicsDriverConfig,
            dxWrapper = dxwrapper,
            dxWrapperConfig = dxwrapperConfig,
            audioDriver = checkNotNull(runtimeFingerprintFields["audioDriver"]),
            audioDriverConfig = checkNotNull(runtimeFingerprintFields["audioDriverConfig"]),
            dllOverrides = emptyMap(),
            environmentVariables = environment,
            envVars = environment.entries.joinToString(" ") { "${it.key}=${it.value}" },
            droppedProtectedEnvironmentVariables = blocked,
            droppedInvalidEnvironmentVariables = emptySet(),
            bindingSignature = bindingSignature,
        )
    }

    /**
     * Collects the facts `RunProfileDeviceSelector` filters on: renderer, SoC, Vulkan version and
     * total RAM.
     */
    private fun readDeviceFacts(): RunProfileDeviceFacts {
        val memoryInfo = ActivityManager.MemoryInfo().also {
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        // A failed Vulkan query yields 0, so major and minor are decoded from 0 and only the
        // Adreno floor can raise them.
        val rawVulkan = runCatching { GPUHelper.vkGetApiVersion() }.getOrDefault(0)
        // `SOC_MODEL` exists from Android 12. Older devices join the non-blank HARDWARE and BOARD
        // values with a space.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.orEmpty()
        } else {
            listOf(Build.HARDWARE, Build.BOARD).filter(String::isNotBlank).joinToString(" ")
        }
        return RunProfileDeviceFacts(
            gpuRenderer = runCatching { GPUHelper.glGetRenderer(appContext) }.getOrDefault(""),
            socModel = soc,
            // On Adreno the reported major is raised to at least 1 and the minor to at least 3.
            vulkanMajor = GPUHelper.vkVersionMajor(rawVulkan).let {
                if (GPUHelper.isAdreno(appContext)) maxOf(it, 1) else it
            },
            vulkanMinor = GPUHelper.vkVersionMinor(rawVulkan).let {
                if (GPUHelper.isAdreno(appContext)) maxOf(it, 3) else it
            },
            totalRamBytes = memoryInfo.totalMem,
        )
    }

    /**
     * Compares every runtime field the profile sets. Null CPU lists in the profile are compared
     * against the container's fallback lists. The Box64 or FEX version is checked only for its own
     * family, with a null FEX version compared as an empty string.
     */
    private fun containerMatchesProfile(container: Container, profile: CaltaniaContainerProvisioningData): Boolean =
        container.screenSize == profile.screenSize &&
            container.envVars == profile.envVars &&
            container.getCPUList(true) == (profile.cpuList ?: Container.getFallbackCPUList()) &&
            container.getCPUListWoW64(true) == (profile.cpuListWoW64 ?: Container.getFallbackCPUListWoW64()) &&
            container.graphicsDriver == profile.graphicsDriver &&
            container.graphicsDriverConfig == profile.graphicsDriverConfig &&
            container.dxWrapper == profile.dxWrapper &&
            container.dxWrapperConfig == profile.dxWrapperConfig &&
            container.audioDriver == profile.audioDriver &&
            container.audioDriverConfig == profile.audioDriverConfig &&
            container.box64Preset == profile.box64Preset &&
            container.wineVersion == profile.wineVersion &&
            container.getExtra("winnsRuntimeFamily", "BOX64_WINE") == profile.runtimeFamily &&
            container.getExtra("winnsRunProfileRevision") == profile.revision.toString() &&
            container.getExtra("winnsRunProfileBindingSignature") == profile.bindingSignature &&
            (profile.runtimeFamily != "BOX64_WINE" ||
                container.getExtra("winnsBox64Version") == profile.box64Version) &&
            (profile.runtimeFamily != "FEX_ARM64EC" ||
                container.getExtra("winnsFexVersion") == profile.fexVersion.orEmpty())

    /**
     * Returns the first problem found, or null. The order is family/ABI consistency, Box64 or
     * FEXCore, the Wine directory, Turnip, and then the DX wrapper components. Unknown families
     * are refused outright.
     */
    private fun validateInstalledComponents(profile: CaltaniaContainerProvisioningData): String? {
        val wineInfo = WineInfo.fromIdentifier(appContext, profile.wineVersion)
        when (profile.runtimeFamily) {
            "FEX_ARM64EC" -> {
                // FEX needs all three: an ARM64EC Wine build, a wine ABI containing "ARM64EC" and
                // an ARM64EC guest machine.
                if (
                    !wineInfo.isArm64EC ||
                    !profile.wineAbi.contains("ARM64EC", ignoreCase = true) ||
                    !profile.guestMachine.equals("ARM64EC", ignoreCase = true)
                ) {
                    return "FEX ARM64EC 配置必须使用独立的 ARM64EC Wine 和 Prefix"
                }
            }
            "BOX64_WINE" -> {
                // Treat an unset ABI as a legacy Box64-compatible user container.
                if (wineInfo.isArm64EC || (profile.wineAbi.isNotBlank() && !profile.wineAbi.contains("X86_64", ignoreCase = true))) {
                    return "Box64 配置不能使用 ARM64EC Wine 或 Prefix"
                }
            }
            else -> return "不支持的运行架构：${profile.runtimeFamily}"
        }
        if (profile.runtimeFamily == "BOX64_WINE") {
            val installed = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString("box64_version", "0.4.0")
                .orEmpty()
                .ifBlank { "0.4.0" }
            // Only the globally selected Box64 version is available.
            if (profile.box64Version != installed) {
                // Box64 is satisfied only by an exact match with the globally selected version.
                return "配置需要 Box64 ${profile.box64Version}，本机当前只有 $installed"
            }
        } else if (profile.runtimeFamily == "FEX_ARM64EC") {
            // A blank or missing FEX version is checked as "2608".
            val version = profile.fexVersion.orEmpty().ifBlank { "2608" }
            if (!componentAvailable(GeneralComponents.Type.FEXCORE, version)) {
                return "配置需要 FEXCore $version，本机尚未安装"
            }
        }
        if (!WineInfo.isMainWineVersion(profile.wineVersion)) {
            // The main Wine version is not looked up on disk. Any other version needs its own
            // directory under the rootfs Wine install directory.
            val wineDir = File(RootFS.find(appContext).installedWineDir, profile.wineVersion)
            if (!wineDir.isDirectory) {
                return "配置需要 ${profile.wineVersion}，本机尚未安装"
            }
        }

        val graphics = GraphicsDrivers.parseIdentifiers(profile.graphicsDriver)
        val graphicsConfigs = GraphicsDrivers.parseConfigs(profile.graphicsDriver, profile.graphicsDriverConfig)
        // Only a first graphics identifier of "turnip" is checked against installed components;
        // other drivers pass this step.
        val graphicsComponentType = if (graphics[0] == "turnip") GeneralComponents.Type.TURNIP else null
        graphicsComponentType?.let { type ->
            val version = graphicsConfigs[0].get("version", DefaultVersion.valueOf(graphics[0]))
            if (!componentAvailable(type, version)) {
                return "运行配置需要未安装的 ${graphics[0]} $version"
            }
        }

        // DXVK needs two components: config index 0 supplies the DXVK version and index 1 the
        // VKD3D version, defaulting to "2.14.1".
        if (profile.dxWrapper == "dxvk") {
            val dxConfig = DXWrappers.parseConfigs(profile.dxWrapper, profile.dxWrapperConfig)
            val dxvkVersion = dxConfig[0].get("version", DefaultVersion.DXVK(graphics[0]))
            val vkd3dVersion = dxConfig[1].get("version", "2.14.1")
            if (!componentAvailable(GeneralComponents.Type.DXVK, dxvkVersion)) {
                return "运行配置需要未安装的 DXVK $dxvkVersion"
            }
            if (!componentAvailable(GeneralComponents.Type.VKD3D, vkd3dVersion)) {
                return "运行配置需要未安装的 VKD3D $vkd3dVersion"
            }
        } else {
            // Every wrapper other than "dxvk" is checked as WineD3D, defaulting to "10.10".
            val wineD3dVersion = DXWrappers.parseConfigs(profile.dxWrapper, profile.dxWrapperConfig)[0]
                .get("version", "10.10")
            if (!componentAvailable(GeneralComponents.Type.WINED3D, wineD3dVersion)) {
                return "运行配置需要未安装的 WineD3D $wineD3dVersion"
            }
        }
        return null
    }

    /**
     * A version counts as present if it is either built in or installed for that component type.
     */
    private fun componentAvailable(type: GeneralComponents.Type, version: String): Boolean =
        version in GeneralComponents.getBuiltinComponentNames(type) ||
            version in GeneralComponents.getInstalledComponentNames(type, appContext)

    /**
     * Produces the same format `resolveShortcut` parses, so the result resolves back to this
     * shortcut.
     */
    private fun targetId(shortcut: Shortcut): String = "shortcut:${shortcut.container.id}:${shortcut.file.name}"

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private companion object {
        /**
         * Kept in the companion object, so every provisioner instance in the process shares this
         * one lock.
         */
        private val mutex = Mutex()
        /**
         * Allows Steam ids of up to ten digits without a leading zero, or local ids of 1–64 safe
         * characters.
         */
        private val CANONICAL_GAME_ID_PATTERN = Regex(
            "winns\\.game\\.(steam\\.[1-9][0-9]{0,9}|local\\.[a-zA-Z0-9_.-]{1,64})",
        )
        /**
         * The only Box64 presets a user configuration may keep; any other value becomes
         * INTERMEDIATE.
         */
        private val BUILTIN_BOX64_PRESETS = setOf(
            "STABILITY",
            "CONSERVATIVE",
            "INTERMEDIATE",
            "PERFORMANCE",
        )
    }
}
