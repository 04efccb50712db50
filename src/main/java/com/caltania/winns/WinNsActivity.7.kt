package com.caltania.winns

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.core.AppUtils
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.container.CaltaniaContainerSettingsActivity
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import com.caltania.winns.membership.AndroidAlipayPaymentLauncher
import com.caltania.winns.runtime.runtimeTargetGameId
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.ExternalAuthorizationRequest
import dev.obnofen.feature.gamecenter.GameCenterContainerProfileUi
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class WinNsActivity :
    AppCompatActivity(),
    InputManager.InputDeviceListener {
    private val controllerRegistry: AndroidControllerDeviceRegistry
    private var pendingArchiveStorageTransfer: (() -> Unit)? = null
    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why both
     * launchers are created in property initializers.
     */
    private val archiveStoragePermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            archiveStoragePermissionResult(permissions)
        }
    private var pendingArchiveNotificationTransfer: (() -> Unit)? = null
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionResult(granted)
        }

    private fun onGameIdPicked(
        gameDetailReturnDestination: MutableState<WinNsDestination>,
        destination: MutableState<WinNsDestination>,
        gameId: String,
    ) {
        // The return destination is set before navigating, so it is already in place when
        // GameDetail opens.
        setGameDetailReturnDestination(gameDetailReturnDestination, WinNsDestination.ImportGame)
        setDestination(destination, WinNsDestination.GameDetail(GameId(gameId), null))
    }

    private fun createContainerFromProfile(
        activity: WinNsActivity,
        gameTitle: String,
        profile: GameCenterContainerProfileUi,
        gameId: String?,
    ) {
        val containerManager = ContainerManager(activity)
        // A null gameId becomes empty, and the catalog keys are then left out of the container
        // metadata.
        val resolvedGameId = gameId.orEmpty()
        val rootfs = com.caltania.xenvironment.RootFS.find(activity)
        val defaultWineVersion = com.caltania.core.WineInfo.MAIN_WINE_INFO.identifier()
        // Use the profile's Wine version only when it is installed locally;
        // otherwise fall back to the main Wine build.
        val wineVersion = profile.wineVersion.takeIf {
            it.isNotBlank() && java.io.File(rootfs.installedWineDir, it).exists()
        } ?: defaultWineVersion

        // The id comes from the title, so "Foo" is passed in as "shortcut:Foo.desktop".
        val runtimeGameId = runtimeTargetGameId("shortcut:${gameTitle}.desktop")
        val metaJson = org.json.JSONObject().apply {
            put("winnsDedicatedContainer", "true")
            put("winnsDedicatedGameContainer", true)
            put("winnsRuntimeGameId", runtimeGameId)
            if (resolvedGameId.isNotBlank()) {
                put("winnsCanonicalGameId", resolvedGameId)
                put("winnsProfileSource", "CATALOG")
                put("winnsRunProfileId", profile.id)
                put("winnsRunProfileRevision", "2")
            }
        }

        // 校准 DXWrapper 配置格式。
        val isWined3d = profile.dxWrapper.equals("wined3d", ignoreCase = true)
        // Any dxWrapper other than "wined3d" (any case) is stored as "dxvk". For example,
        // "WineD3D" becomes "wined3d" and "vkd3d" becomes "dxvk".
        val normalizedDxWrapper = if (isWined3d) "wined3d" else "dxvk"
        val dxwrapperConfig = if (isWined3d) {
            "version=10.10|version=2.14.1"
        } else {
            // A blank dxvkVersion falls back to 2.4.1. For example, "2.3" yields
            // "version=2.3|version=2.14.1".
            val dxvkVersion = profile.dxvkVersion.ifBlank { "2.4.1" }
            "version=$dxvkVersion|version=2.14.1"
        }


        val config = JSONObject().apply {
            put("name", "$gameTitle - ${profile.name}")
            // Only a resolution containing "960x540" is kept. Every other value, including larger
            // ones, becomes 1280x720.
            put("screenSize", if (profile.resolution.contains("960x540")) "960x540" else "1280x720")
            put("envVars", "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=8192MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform")
            
            put("cpuList", Container.getFallbackCPUList())
            put("cpuListWoW64", Container.getFallbackCPUListWoW64())
            put("graphicsDriver", com.caltania.container.GraphicsDrivers.getDefaultDriver(activity))
            put("dxwrapper", normalizedDxWrapper)
            put("dxwrapperConfig", dxwrapperConfig)
            put("graphicsDriverConfig", "")
            // GameCenter 的 syncMode 不直接写入 audioDriver，始终使用 PulseAudio。
            val audioDriver = "pulseaudio".also { if (profile.syncMode.contains("pulse", ignoreCase = true)) {} }
            put("audioDriver", audioDriver)
            put("audioDriverConfig", "")
            put("wincomponents", "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0,xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1")
            // 设置默认的驱动器映射
            put("drives", Container.DEFAULT_DRIVES)
            // The enum ordinal is what gets stored, so reordering FrameRating.Mode changes the
            // meaning of saved configs.
            put("hudMode", com.caltania.widget.FrameRating.Mode.FULL.ordinal)
            put("startupSelection", 1.toByte())
            // Branches are tested in order and case-insensitively, and the first match wins.
            // "Aggressive" maps to STABILITY, and a preset containing both "Stability" and
            // "Performance" also gets STABILITY. Anything unmatched gets INTERMEDIATE.
            put("box64Preset", when {
                profile.emulatorPreset.contains("Aggressive", true) ||
                    profile.emulatorPreset.contains("Compatibility", true) ||
                    profile.emulatorPreset.contains("stability", true) -> "STABILITY"
                profile.emulatorPreset.contains("Bigblock", true) ||
                    profile.emulatorPreset.contains("Performance", true) -> "PERFORMANCE"
                else -> "INTERMEDIATE"
            })
            put("desktopTheme", com.caltania.core.WineThemeManager.DEFAULT_DESKTOP_THEME)
            put("wineVersion", wineVersion)
            put("extraData", metaJson)
        }

        // The callback receives the same normalized dxwrapper values that were written into the
        // config.
        containerManager.createContainerAsync(config) { container ->
            onContainerCreated(
                gameTitle,
                resolvedGameId,
                activity,
                runtimeGameId,
                profile,
                normalizedDxWrapper,
                dxwrapperConfig,
                container,
            )
        }
    }

    private fun isExeFile(file: java.io.File): Boolean =
        file.isFile && file.extension.equals("exe", ignoreCase = true)

    private fun showImportedToast(activity: WinNsActivity, gameTitle: String, profile: GameCenterContainerProfileUi) {
        Toast.makeText(
            activity,
            "已成功导入容器配置: $gameTitle - ${profile.name}",
            Toast.LENGTH_LONG,
        ).show()
        // The follow-up runs on the IO dispatcher and is cancelled with the activity's
        // lifecycleScope.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            importedContainerFollowUp(activity)
        }
    }

    private fun openContainerSettingsFromCard(activity: android.app.Activity, containerId: Int) {
        activity.startActivity(
            Intent(activity, CaltaniaContainerSettingsActivity::class.java)
                .putExtra("container_id", containerId),
        )
    }

    private fun reportLaunchFailure(activity: android.app.Activity, targetId: String, reason: String) {
        setRuntimeSessionNotice(
            RuntimeSessionNotice(
                id = UUID.randomUUID().toString(),
                targetId = targetId,
                title = "无法启动游戏",
                message = reason,
                severity = RuntimeSessionNotice.Severity.ERROR,
            ),
        )
    }

    private fun openContainerSettingsFromMenu(activity: android.app.Activity, containerId: Int) {
        activity.startActivity(
            Intent(activity, CaltaniaContainerSettingsActivity::class.java)
                .putExtra("container_id", containerId),
        )
    }

    private fun launchCheckout(activity: android.app.Activity, url: String): Boolean {
        return AndroidAlipayPaymentLauncher.launchCheckout(
            activity = activity,
            lifecycleScope = lifecycleScope,
            gateway = backupServices.membership,
            url = url,
            onResult = { lifecycleScope.launch { checkoutCompleted() } },
        )
    }

    private fun startBrowsableRequest(
        activity: android.app.Activity,
        request: ExternalAuthorizationRequest,
    ): Boolean = runCatching {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(request.urlForLauncher()))
                .addCategory(Intent.CATEGORY_BROWSABLE),
        )
    }.isSuccess

    private fun applyControllerInput(active: Boolean) {
        // The reset runs on every call, whether input is being activated or deactivated.
        continuousInputHandler.reset()
        controllerProbe.setActive(active)
    }

    // The value is intentionally ignored.
    private fun ignoreControllerInput(active: Boolean) {
    }

    override fun onResume() {
        super.onResume()
        storageAttention.setForeground(true)
        AppUtils.hideSystemUI(this)
        restoreLatestRuntimeSessionNotice()
        // The generation counter increases on every resume, including the first one.
        resumeGeneration += 1
        controllerRegistry.refresh()
        homeViewModel.refresh()
        lifecycleScope.launch { gameLibrary.refresh() }
    }

    private fun restoreLatestRuntimeSessionNotice() {
        setRuntimeSessionNotice(
            com.caltania.winns.runtime.session.restoreRuntimeSessionNotice(
                restoreLatestNoticeLoader(runtimeEngine),
                restoreLatestNoticeSaver(runtimeEngine),
            ),
        )
    }

    /**
     * Storage permissions are checked before the notification permission. While either request is
     * open, the transfer waits in a single pending slot, so a second call before the result
     * arrives replaces the earlier closure.
     */
    internal fun runAfterArchiveTransferPermissions(proceed: () -> Unit) {
        if (!hasArchiveStoragePermissions()) {
            pendingArchiveStorageTransfer = proceed
            archiveStoragePermission.launch(ARCHIVE_STORAGE_PERMISSIONS)
            return
        }
        runAfterTransferNotificationPermission(proceed)
    }

    internal fun requestArchiveStoragePermissionsIfNeeded() {
        // Unlike runAfterArchiveTransferPermissions, this stores no pending transfer.
        if (!hasArchiveStoragePermissions()) {
            archiveStoragePermission.launch(ARCHIVE_STORAGE_PERMISSIONS)
        }
    }

    /**
     * Every listed permission must be granted. With an empty list, all() returns true and no
     * request is made.
     */
    private fun hasArchiveStoragePermissions(): Boolean =
        ARCHIVE_STORAGE_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

    private fun resumeEligibleArchiveTransfers() {
        lifecycleScope.launch(Dispatchers.IO) {
            GameArchiveTransferService.resumeEligible(this@WinNsActivity, backupServices.tasks)
        }
    }

    /**
     * The notification permission is only requested on Android 13 (TIRAMISU) and later. On older
     * releases, or once it is granted, proceed runs at once on the calling thread.
     */
    private fun runAfterTransferNotificationPermission(proceed: () -> Unit) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingArchiveNotificationTransfer = proceed
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        proceed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // System UI is hidden again whenever focus returns, as well as in onResume.
            AppUtils.hideSystemUI(this)
        }
    }
}
