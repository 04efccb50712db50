/*
 * Lists, creates and launches runtime targets on top of Caltania containers, shortcuts and the
 * XServer display activity. Target ids take two forms, "desktop:<containerId>" and
 * "shortcut:<containerId>:<fileName>"; they are built by toRuntimeTarget and shortcutTargetId and
 * parsed back by resolveLaunchRequest. provisionAndLaunchGame and fallbackGameToBox64 choose or
 * prepare a container and then go through launch. Listing, creation and launch each require a
 * valid RootFS first. Launch also passes the save-restore gate and reserves the target in
 * GameArchiveSourceRunGate, and it releases that reservation if the activity cannot be started.
 */
package com.caltania.winns.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.caltania.XServerDisplayActivity
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.container.DXWrappers
import com.caltania.container.GraphicsDrivers
import com.caltania.container.Shortcut
import com.caltania.container.ShortcutRuntimePolicy
import com.caltania.core.DefaultVersion
import com.caltania.core.FileUtils
import com.caltania.core.WineInfo
import com.caltania.core.WineThemeManager
import com.caltania.core.WineUtils
import com.caltania.widget.FrameRating
import com.caltania.winns.backup.save.OssSaveRestoreRecoveryGate
import com.caltania.winns.runtime.session.RuntimeSessionResult
import com.caltania.winns.runtime.session.RuntimeSessionResultStore
import com.caltania.winns.runtime.session.RuntimeSupportEvidenceStore
import com.caltania.xenvironment.RootFS
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

class CaltaniaRuntimeEngine(private val context: Context) : RuntimeEngine {
    /**
     * Lazy, so the provisioner is built only the first time snapshot or provisioning uses it, and
     * it shares this engine's context.
     */
    private val gameContainerProvisioner by lazy { CaltaniaGameContainerProvisioner(context) }

    override fun snapshot(): RuntimeSnapshot {
        val rootFs = RootFS.find(context)
        // Without a valid root filesystem the snapshot is marked not ready and has no targets, but
        // it still reports the main Wine version.
        if (!rootFs.isValid) {
            return RuntimeSnapshot(
                ready = false,
                wineVersion = WineInfo.MAIN_WINE_INFO.version,
                targets = emptyList(),
            )
        }
        val manager = ContainerManager(context)
        // Superseded-shortcut recovery runs for every container before loadShortcuts below, so the
        // listing sees whatever shortcut files the recovery changed.
        manager.containers.forEach(gameContainerProvisioner::recoverSupersededShortcuts)
        // Shortcuts from all containers are loaded in one pass, directory entries are dropped, and
        // the rest are grouped by owning container id.
        val shortcutsByContainer = manager
            .loadShortcuts(null)
            .filterNot { it.file.isDirectory }
            .groupBy { it.container.id }
        // A container with shortcuts contributes only its GAME targets; one without any
        // contributes a single desktop target. For example, container 3 with two shortcuts yields
        // two targets and no "desktop:3", while an empty container 4 yields just "desktop:4".
        val targets = manager.containers.flatMap { container ->
            shortcutsByContainer[container.id]
                ?.map(::toRuntimeTarget)
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(toRuntimeTarget(container))
        }
        return RuntimeSnapshot(
            ready = true,
            wineVersion = WineInfo.MAIN_WINE_INFO.version,
            targets = targets,
        )
    }

    /**
     * suspendCoroutine turns the callback-based createContainerAsync into a suspend call, and the
     * continuation is resumed exactly once, either by the early rejection or by the creation
     * callback.
     */
    override suspend fun createDefaultTarget(): RuntimeCreateResult = suspendCoroutine { continuation ->
        if (!RootFS.find(context).isValid) {
            continuation.resume(RuntimeCreateResult.Rejected("Caltania 运行时尚未初始化"))
            // Returning right after resuming keeps container creation from starting when the
            // runtime is not initialized.
            return@suspendCoroutine
        }
        val manager = ContainerManager(context)
        manager.createContainerAsync(JSONObject().apply {
            // The name reads nextContainerId before creation, e.g. "winNS-5" when the next id is
            // 5.
            put("name", "winNS-${manager.nextContainerId}")
            put("screenSize", MAINLINE_DEFAULT_SCREEN_SIZE)
            put("envVars", MAINLINE_DEFAULT_ENV_VARS)
            put("cpuList", Container.getFallbackCPUList())
            put("cpuListWoW64", Container.getFallbackCPUListWoW64())
            put("graphicsDriver", GraphicsDrivers.getDefaultDriver(context))
            put("dxwrapper", MAINLINE_DEFAULT_DXWRAPPER)
            put("dxwrapperConfig", "")
            put("graphicsDriverConfig", "")
            put("audioDriver", MAINLINE_DEFAULT_AUDIO_DRIVER)
            put("audioDriverConfig", "")
            put("wincomponents", MAINLINE_DEFAULT_COMPONENTS)
            put("drives", Container.DEFAULT_DRIVES)
            // The HUD mode is stored as the enum ordinal of FULL, so reordering FrameRating.Mode
            // would change what this stored value means.
            put("hudMode", FrameRating.Mode.FULL.ordinal)
            put("startupSelection", STARTUP_SELECTION_ESSENTIAL)
            put("box64Preset", MAINLINE_DEFAULT_BOX64_PRESET)
            put("desktopTheme", WineThemeManager.DEFAULT_DESKTOP_THEME)
        }) { container ->
            continuation.resume(
                container
                    ?.let { RuntimeCreateResult.Created(toRuntimeTarget(it)) }
                    ?: RuntimeCreateResult.Rejected("创建 Caltania 容器失败")
            )
        }
    }

    /**
     * Checks run in a fixed order: runtime, restore gate, target resolution, container, shortcut
     * file and executable, activity resolution, and finally the archive reservation. Every
     * rejection before the reservation leaves nothing behind to undo.
     */
    override fun launch(targetId: String): RuntimeLaunchResult {
        val rootFs = RootFS.find(context)
        if (!rootFs.isValid) return RuntimeLaunchResult.Rejected("Caltania 运行时尚未初始化")
        // A cloud-save restore cut off mid-publish is recovered before any game may touch its saves.
        if (!OssSaveRestoreRecoveryGate.runtimeLaunchAllowed(context)) return RuntimeLaunchResult.Rejected("云存档恢复尚未完成，请重新打开 winNS 后再运行")
        val manager = ContainerManager(context)
        val launchTarget = resolveLaunchRequest(manager, targetId)
            ?: return RuntimeLaunchResult.Rejected("所选项目已变化，请刷新后重试")
        val container = manager.getContainerById(launchTarget.containerId)
            ?: return RuntimeLaunchResult.Rejected("找不到所选容器")
        launchTarget.shortcutPath?.let { shortcutPath ->
            val shortcutFile = File(shortcutPath)
            if (!shortcutFile.exists()) {
                return RuntimeLaunchResult.Rejected("快捷方式文件已不存在，无法运行")
            }
            val shortcut = Shortcut(container, shortcutFile)
            val rawPath = shortcut.path
            if (rawPath.isNullOrBlank()) {
                return RuntimeLaunchResult.Rejected("快捷方式未配置可执行文件，无法运行")
            }
            // Whitespace is trimmed before the quotes are stripped, so `  "D:\game.exe"  ` becomes
            // D:\game.exe. A quote is removed only when both ends have one.
            val shortcutPathValue = rawPath.trim().removeSurrounding("\"")
            // Values ending in .lnk and URL-like values containing "://" skip the file check; any
            // other value is mapped to a Unix path with dosToUnixPath and must exist there.
            val shouldVerifyAsFile = !shortcutPathValue.endsWith(".lnk", ignoreCase = true) &&
                "://" !in shortcutPathValue
            if (shouldVerifyAsFile) {
                val unixPath = WineUtils.dosToUnixPath(shortcutPathValue, container)
                if (unixPath.isBlank() || !File(unixPath).exists()) {
                    return RuntimeLaunchResult.Rejected("游戏可执行文件不存在或路径无效，无法运行")
                }
            }
        }
        val intent = Intent(context, XServerDisplayActivity::class.java)
            .putExtra("container_id", container.id)
        launchTarget.shortcutPath?.let { intent.putExtra("shortcut_path", it) }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // An unresolvable display activity is rejected here, before any reservation or session
        // state is created.
        if (intent.resolveActivity(context.packageManager) == null) {
            return RuntimeLaunchResult.Rejected("Caltania 显示组件不可用")
        }
        // The session id and start time are generated once and passed both to the intent extras
        // and to the evidence store, so the two records carry the same values.
        val sessionId = UUID.randomUUID().toString()
        val startedAtEpochMillis = System.currentTimeMillis()
        intent.putExtra("winns_runtime_session_id", sessionId)
        intent.putExtra("winns_runtime_target_id", targetId)
        intent.putExtra("winns_runtime_target_title", launchTarget.targetTitle)
        intent.putExtra("winns_runtime_started_at_epoch_millis", startedAtEpochMillis)
        intent.putExtra("winns_runtime_family", container.runtimeFamily)
        // Reservation comes after all validation. If the gate refuses it, the launch is rejected
        // and the session stores below are left untouched.
        if (!GameArchiveSourceRunGate.shared.tryReserveLaunch(sessionId, targetId)) {
            return RuntimeLaunchResult.Rejected("该游戏正在上传云端归档，请等待上传完成后再运行")
        }
        return try {
            // The previous session result is cleared before new evidence begins. Any
            // RuntimeException from these steps or from startActivity releases the reservation and
            // turns into a rejection, using the exception message when there is one.
            RuntimeSessionResultStore.clear(context)
            RuntimeSupportEvidenceStore.begin(
                context,
                sessionId,
                targetId,
                container.runtimeFamily,
                startedAtEpochMillis,
            )
            context.startActivity(intent)
            // Dispatched only means the activity start was requested; it says nothing about
            // whether the game itself ran.
            RuntimeLaunchResult.Dispatched
        } catch (error: RuntimeException) {
            GameArchiveSourceRunGate.shared.releaseLaunch(sessionId)
            RuntimeLaunchResult.Rejected(error.message ?: "无法打开 Caltania 运行界面")
        }
    }

    override suspend fun provisionAndLaunchGame(
        targetId: String,
        canonicalGameId: String,
        profiles: List<GameRuntimeProfile>,
    ): RuntimeLaunchResult {
        val result = gameContainerProvisioner.ensure(
            targetId = targetId,
            canonicalGameId = canonicalGameId,
            profiles = profiles,
        )
        // A Ready result launches the targetId the provisioner returned, which can differ from the
        // id that was passed in.
        return when (result) {
            is GameContainerProvisioningResult.Ready -> launch(result.targetId)
            is GameContainerProvisioningResult.Rejected -> RuntimeLaunchResult.Rejected(result.reason)
        }
    }

    override suspend fun fallbackGameToBox64(
        targetId: String,
        canonicalGameId: String,
    ): RuntimeLaunchResult {
        val manager = ContainerManager(context)
        val origin = resolveLaunchRequest(manager, targetId)
            ?: return RuntimeLaunchResult.Rejected("所选项目已变化，请刷新后重试")
        val currentContainer = manager.getContainerById(origin.containerId)
            ?: return RuntimeLaunchResult.Rejected("找不到所选容器")
        // A target whose container is already BOX64_WINE is simply relaunched, with no container
        // switch.
        if (currentContainer.runtimeFamily == "BOX64_WINE") {
            // 已在 Box64+Wine 容器上，直接重新启动。
            return launch(targetId)
        }
        val originShortcutFile = origin.shortcutPath?.let { File(it) }

        // Preference order is a BOX64_WINE container tagged with the same canonical game id
        // (considered only when that id is not blank), then the first BOX64_WINE container of any
        // kind, then rejection. The origin container is not modified.
        val candidate = manager.containers.firstOrNull { container ->
            container.runtimeFamily == "BOX64_WINE" &&
                canonicalGameId.isNotBlank() &&
                container.getExtra("winnsCanonicalGameId") == canonicalGameId
        } ?: manager.containers.firstOrNull { container ->
            container.runtimeFamily == "BOX64_WINE"
        }
            ?: return RuntimeLaunchResult.Rejected("未找到可用的 Box64 运行容器，已保护 FEX 容器前缀完整性")

        // A desktop origin switches to the candidate's desktop target, e.g. "desktop:2" becomes
        // "desktop:7".
        if (targetId.startsWith("desktop:")) {
            return launch("desktop:${candidate.id}")
        }

        val source = originShortcutFile
            ?: return RuntimeLaunchResult.Rejected("未找到可用的 Box64 运行容器，已保护 FEX 容器前缀完整性")
        // A shortcut in the candidate with the same file name is reused. Otherwise the origin file
        // is copied into the candidate's Desktop folder and launched by its new id:
        // "shortcut:2:Game.desktop" with candidate 7 becomes "shortcut:7:Game.desktop".
        val candidateShortcut = manager.loadShortcuts(null)
            .filter { it.container.id == candidate.id }
            .firstOrNull { it.file.name == source.name }
        if (candidateShortcut != null) {
            return launch(shortcutTargetId(candidateShortcut))
        }
        val desktopDir = File(candidate.userDir, "Desktop")
        // Desktop is created only when missing; a failed mkdirs rejects instead of copying.
        if (!desktopDir.isDirectory && !desktopDir.mkdirs()) {
            return RuntimeLaunchResult.Rejected("未找到可用的 Box64 运行容器，已保护 FEX 容器前缀完整性")
        }
        val destination = File(desktopDir, source.name)
        FileUtils.copy(source, destination)
        val copied = Shortcut(candidate, destination)
        return launch(shortcutTargetId(copied))
    }

    /**
     * shortcutPath is null only for desktop targets; targetTitle is sent as the session title
     * extra.
     */
    private data class LaunchRequest(
        val containerId: Int,
        val shortcutPath: String?,
        val targetTitle: String,
    )

    private fun resolveLaunchRequest(manager: ContainerManager, targetId: String): LaunchRequest? {
        if (targetId.startsWith("desktop:")) {
            // A non-numeric id after "desktop:" or an unknown container id resolves to null, which
            // callers report as a changed selection.
            val containerId = targetId.removePrefix("desktop:").toIntOrNull() ?: return null
            val container = manager.getContainerById(containerId) ?: return null
            return LaunchRequest(containerId = containerId, shortcutPath = null, targetTitle = container.name)
        }
        /**
         * A shortcut matches on its full id first; only when no shortcut has that id does the
         * first one in load order with the same file name win, whichever container it belongs to.
         */
        val shortcutName = targetId.substringAfterLast(':')
        val shortcuts = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
        /**
         * For "shortcut:9:Game.desktop" with container 9 gone, the first loaded Game.desktop in
         * any other container is the one resolved.
         */
        return (shortcuts.firstOrNull { shortcutTargetId(it) == targetId } ?: shortcuts.firstOrNull { it.file.name == shortcutName })
            ?.let { shortcut ->
                LaunchRequest(
                    containerId = shortcut.container.id,
                    shortcutPath = shortcut.file.path,
                    targetTitle = shortcut.name,
                )
            }
    }

    /**
     * Reads the latest stored session result without consuming it; acknowledgeSessionResult marks
     * it by session id and returns the store's outcome.
     */
    fun peekLatestSessionResult(): RuntimeSessionResult? = RuntimeSessionResultStore.peekLatest(context)

    fun acknowledgeSessionResult(sessionId: String): Boolean =
        RuntimeSessionResultStore.acknowledge(context, sessionId)

    /**
     * Desktop targets take every setting directly from the container, use the config file's
     * modification time, and have no cover.
     */
    private fun toRuntimeTarget(container: Container): RuntimeTarget = runtimeTarget(
        container = container,
        id = "desktop:${container.id}",
        kind = RuntimeTargetKind.DESKTOP,
        title = container.name,
        entryPoint = "Windows desktop",
        modifiedAtEpochMillis = container.configFile.lastModified(),
        coverUrl = "",
        screenSize = container.screenSize,
        graphicsDriver = container.graphicsDriver,
        graphicsDriverConfig = container.graphicsDriverConfig,
        dxWrapper = container.dxWrapper,
        dxWrapperConfig = container.dxWrapperConfig,
        box64Preset = container.box64Preset,
    )

    /**
     * Per-shortcut extras override container values. The entry point falls back to the file name
     * when the path is blank. The cover tries winnsCoverUrl, then coverUrl, then the icon file's
     * URI when it is a regular file, and otherwise stays empty.
     */
    private fun toRuntimeTarget(shortcut: Shortcut): RuntimeTarget {
        val container = shortcut.container
        return runtimeTarget(
            container = container,
            id = shortcutTargetId(shortcut),
            kind = RuntimeTargetKind.GAME,
            title = shortcut.name,
            entryPoint = shortcut.path?.takeIf { it.isNotBlank() } ?: shortcut.file.name,
            modifiedAtEpochMillis = shortcut.file.lastModified(),
            coverUrl = shortcut
                .getExtra("winnsCoverUrl")
                .ifBlank { shortcut.getExtra("coverUrl") }
                .ifBlank { shortcut.iconFile?.takeIf { it.isFile }?.toURI()?.toString().orEmpty() },
            screenSize = shortcut.getExtra("screenSize", container.screenSize),
            graphicsDriver = shortcut.getExtra("graphicsDriver", container.graphicsDriver),
            graphicsDriverConfig = shortcut.getExtra("graphicsDriverConfig", container.graphicsDriverConfig),
            dxWrapper = ShortcutRuntimePolicy.getDXWrapper(shortcut),
            dxWrapperConfig = ShortcutRuntimePolicy.getDXWrapperConfig(shortcut),
            box64Preset = shortcut.getExtra("box64Preset", container.box64Preset),
        )
    }

    /**
     * Component versions are resolved from the first graphics driver entry and its config, the
     * first DX wrapper config, and the second DX config for vkd3d. Each one falls back to a
     * default when its config has no "version".
     */
    private fun runtimeTarget(
        container: Container,
        id: String,
        kind: RuntimeTargetKind,
        title: String,
        entryPoint: String,
        modifiedAtEpochMillis: Long,
        coverUrl: String,
        screenSize: String,
        graphicsDriver: String,
        graphicsDriverConfig: String,
        dxWrapper: String,
        dxWrapperConfig: String,
        box64Preset: String,
    ): RuntimeTarget {
        val graphicsEntries = GraphicsDrivers.parseIdentifiers(graphicsDriver)
        val graphicsConfigs = GraphicsDrivers.parseConfigs(graphicsDriver, graphicsDriverConfig)
        val graphicsDriverId = graphicsEntries[0]
        val graphicsDriverVersion = graphicsConfigs[0].get("version", DefaultVersion.valueOf(graphicsDriverId))
        val dxConfigs = DXWrappers.parseConfigs(dxWrapper, dxWrapperConfig)
        val dxConfig = dxConfigs[0]
        // The wrapper default depends on the wrapper name and, for DXVK, on the chosen graphics
        // driver id.
        val dxWrapperId = dxConfig.get("version", defaultDxWrapperVersion(dxWrapper, graphicsDriverId))
        val vkd3dConfig = dxConfigs[1]
        val vkd3dVersion = vkd3dConfig.get("version", "2.14.1")
        // Containers without a runtime family extra are reported as BOX64_WINE.
        val runtimeFamily = container.getExtra("winnsRuntimeFamily", "BOX64_WINE")
        // The FEX version is null when the extra is absent or blank.
        val fexVersion = container.getExtra("winnsFexVersion", "").takeIf { it.isNotBlank() }
        // A missing or blank box64_version preference both fall back to "0.4.0".
        val box64Version = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("box64_version", "0.4.0")
            .orEmpty()
            .ifBlank { "0.4.0" }
        return RuntimeTarget(
            id = id,
            kind = kind,
            title = title,
            entryPoint = entryPoint,
            modifiedAtEpochMillis = modifiedAtEpochMillis,
            coverUrl = coverUrl,
            screenSize = screenSize,
            graphicsDriver = graphicsDriver,
            dxWrapper = dxWrapper,
            box64Preset = box64Preset,
            runtimeFamily = runtimeFamily,
            versions = RuntimeComponentVersions(
                wine = WineInfo.fromIdentifier(context, container.wineVersion).fullVersion(),
                box64 = box64Version,
                graphicsDriver = graphicsDriverVersion,
                dxWrapper = dxWrapperId,
                vkd3d = vkd3dVersion,
                fex = fexVersion,
            ),
        )
    }

    /**
     * The id uses only the file name, not the full path, so resolveLaunchRequest can fall back to
     * matching by that name.
     */
    private fun shortcutTargetId(shortcut: Shortcut) =
        "shortcut:${shortcut.container.id}:${shortcut.file.name}"

    /**
     * "dxvk" and unrecognized wrapper names share the DXVK default for the driver; cnc-ddraw and
     * wined3d have fixed defaults.
     */
    private fun defaultDxWrapperVersion(dxWrapper: String, graphicsDriverId: String): String = when (dxWrapper) {
        "dxvk" -> DefaultVersion.DXVK(graphicsDriverId)
        "cnc-ddraw" -> "6.6"
        "wined3d" -> "10.10"
        else -> DefaultVersion.DXVK(graphicsDriverId)
    }

    /**
     * These defaults are used only when createDefaultTarget builds a new container.
     */
    companion object {
        /**
         * Stored as a Byte, so it is put into the container JSON as a numeric startup selection.
         */
        private const val STARTUP_SELECTION_ESSENTIAL: Byte = 1
        private const val MAINLINE_DEFAULT_SCREEN_SIZE = "1280x720"
        private const val MAINLINE_DEFAULT_ENV_VARS =
            "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false " +
                "MESA_SHADER_CACHE_MAX_SIZE=8192MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform"
        private const val MAINLINE_DEFAULT_DXWRAPPER = "wined3d"
        private const val MAINLINE_DEFAULT_AUDIO_DRIVER = "pulseaudio"
        private const val MAINLINE_DEFAULT_COMPONENTS =
            "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0," +
                "xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1"
        private const val MAINLINE_DEFAULT_BOX64_PRESET = "INTERMEDIATE"
    }
}
