package com.caltania.winns

import android.hardware.input.InputManager
import android.hardware.input.InputManager.InputDeviceListener
import android.view.InputDevice
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.captures.WinNsArtifactRepository
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.container.CaltaniaContainerInventory
import com.caltania.winns.home.WinNsHomeViewModel
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import com.caltania.winns.input.AndroidControllerProbe
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import com.caltania.winns.settings.AndroidHomeBackgroundImporter
import com.caltania.winns.settings.SharedPreferencesUserPreferencesRepository
import com.caltania.winns.storage.AndroidStorageAttentionPort
import com.caltania.winns.storage.StorageAttentionViewModel
import com.caltania.winns.storage.CaltaniaStorageInventoryPort
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.feature.controllers.ControllerProbeSnapshot
import dev.obnofen.input.android.AndroidControllerInputAdapter
import dev.obnofen.input.android.ControllerContinuousInputHandler
import dev.obnofen.input.controller.FocusDirection

class WinNsActivity : AppCompatActivity(), InputDeviceListener {
    val runtimeEngine: CaltaniaRuntimeEngine by lazy { CaltaniaRuntimeEngine(this) }
    /**
     * Every lazy here resolves on first access, so referring to catalogServices before its
     * declaration is fine. Touching any of them from a field initializer before onCreate would
     * build them before the activity's context is attached.
     */
    val gameLibrary: CaltaniaGameLibraryPort by lazy {
        CaltaniaGameLibraryPort(this, runtimeEngine, catalogServices.repository)
    }
    private val productPreferences by lazy { SharedPreferencesUserPreferencesRepository(this) }
    private val homeBackgroundImporter by lazy { AndroidHomeBackgroundImporter(this, productPreferences) }
    private val storageInventory by lazy { CaltaniaStorageInventoryPort(this) }

    val backupServices by lazy { WinNsBackupServices(this, catalogServices.repository, runtimeEngine) }
    private val containerConfigs by lazy { CaltaniaContainerConfigPort(this) }
    private val containerInventory by lazy { CaltaniaContainerInventory(this) }
    /**
     * The bound reference evaluates gameLibrary right away, so building shortcutConfigs also
     * builds gameLibrary and catalogServices.
     */
    private val shortcutConfigs by lazy {
        CaltaniaShortcutConfigPort(
            this,
            gameLibrary::refreshSteamShortcutsForGreenfield,
        )
    }
    private val catalogServices by lazy { WinNsCatalogServices(this) }
    /**
     * The bound reference to gameLibrary forces it to be built along with saveBindings.
     */
    private val saveBindings by lazy {
        OssSaveShortcutBindingCoordinator(
            this,
            catalogServices.repository,
            runtimeEngine,
            gameLibrary::applySaveShortcutConfiguration,
        )
    }
    private val controllerRegistry = AndroidControllerDeviceRegistry()
    private val controllerInput = AndroidControllerInputAdapter()
    private var dispatchControllerNavigation: ((InputSnapshot) -> Boolean)? = null
    private var pendingArchiveNotificationTransfer: (() -> Unit)? = null
    private var pendingArchiveStorageTransfer: (() -> Unit)? = null
    /**
     * Launchers must be registered while the activity is being constructed, not later in the
     * lifecycle.
     */
    private val archiveStoragePermission = registerForActivityResult(RequestMultiplePermissions()) {
        // The pending transfer is taken and cleared before branching, so it runs at most once per
        // permission result.
        val pending = pendingArchiveStorageTransfer
        pendingArchiveStorageTransfer = null
        // On grant, eligible transfers resume even when nothing was pending, and a pending
        // transfer still has to pass the notification request. The toast shows only when a
        // user-started transfer was refused.
        if (hasArchiveStoragePermissions()) {
            resumeEligibleArchiveTransfers()
            if (pending != null) {
                runAfterTransferNotificationPermission(pending)
            }
        } else if (pending != null) {
            Toast.makeText(
                this,
                "\u9700\u8981\u6587\u4ef6\u8bfb\u5199\u6743\u9650\u624d\u80fd\u4e0a\u4f20\u6216\u6062\u590d\u5916\u7f6e\u5b58\u50a8\u4e2d\u7684\u6e38\u620f",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    private val notificationPermission = registerForActivityResult(RequestPermission()) {
        // The pending transfer runs whether or not the permission was granted.
        pendingArchiveNotificationTransfer?.invoke()
        pendingArchiveNotificationTransfer = null
    }
    /**
     * System services are unavailable until the base context is attached, so this waits for first
     * use.
     */
    private val inputManager by lazy { getSystemService(INPUT_SERVICE) as InputManager }
    private var lastControllerInput by mutableStateOf("")
    /**
     * Before any motion event, this assumes device 0 and a gamepad source.
     */
    private var lastMotionDeviceId = 0
    private var lastMotionSource = InputDevice.SOURCE_GAMEPAD
    private var controllerProbeSnapshot by mutableStateOf(ControllerProbeSnapshot())
    private val controllerProbe by lazy {
        AndroidControllerProbe { snapshot ->
            controllerProbeSnapshot = snapshot
        }
    }
    private val artifactRepository by lazy { WinNsArtifactRepository(this) }
    private val observeArtifacts by lazy { ObserveArtifactsUseCase(artifactRepository) }
    private val refreshArtifacts by lazy { RefreshArtifactsUseCase(artifactRepository) }
    private val deleteArtifact by lazy { DeleteArtifactUseCase(artifactRepository) }
    val exportArtifact by lazy { ExportArtifactUseCase(artifactRepository) }
    val readArtifactPreview by lazy { ReadArtifactPreviewUseCase(artifactRepository) }
    /**
     * The property reference is read each time a report is collected, not when the use case is
     * created.
     */
    private val collectDiagnosticReport by lazy { CollectDiagnosticReportUseCase(::productBuildLabel, artifactRepository) }
    private val productBuildLabel by lazy {
        // A null versionName yields "winNS development · Caltania runtime". For "1.2" the label is
        // "winNS 1.2 · Caltania runtime".
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "development"
        "winNS $version · Caltania runtime"
    }
    /**
     * The factory runs only when the ViewModel store has no instance yet, so a recreated activity
     * keeps the existing one.
     */
    private val homeViewModel: WinNsHomeViewModel by viewModels {
        WinNsHomeViewModel.Factory(
            runtimeEngine = runtimeEngine,
            callback = gameLibrary::isSteamAvailable,
        )
    }
    private val storageAttention: StorageAttentionViewModel by viewModels {
        val port = AndroidStorageAttentionPort(applicationContext, backupServices)
        StorageAttentionViewModel.Factory(port)
    }

    private var runtimeSessionNotice by mutableStateOf<RuntimeSessionNotice?>(null)
    /**
     * Compose state, so composables reading it recompose whenever it changes.
     */
    private var resumeGeneration by mutableIntStateOf(0)
    private val continuousInputHandler by lazy {
        ControllerContinuousInputHandler(
            onDirection = { direction: FocusDirection, isRepeat: Boolean ->
                navigateFocus(direction, isRepeat)
            },
        )
    }
}
