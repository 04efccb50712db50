/*
 * Declares the activity's services, ports and view models, most built lazily from the activity so
 * each is created on first use, once the activity can serve as a Context. Storage, container and
 * shortcut adapters, backup and catalog services and save bindings each wrap the activity, while
 * all artifact use cases share one repository. Controller input runs through an input adapter, a
 * device registry and a probe that reports snapshots back to the activity. The home and storage
 * view models receive activity callbacks.
 */
package com.caltania.winns

import android.hardware.input.InputManager
import android.os.Bundle
import android.view.InputEvent
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.SideEffect
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltania.core.AppUtils
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.save.OssCloudSaveTransferService
import com.caltania.winns.backup.save.OssSavePublishRecovery
import com.caltania.winns.backup.save.OssSaveRestoreRecoveryGate
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.captures.WinNsArtifactRepository
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.container.CaltaniaContainerInventory
import com.caltania.winns.home.WinNsHomeViewModel
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import com.caltania.winns.input.AndroidControllerProbe
import com.caltania.winns.storage.StorageAttentionViewModel
import com.caltania.winns.storage.CaltaniaStorageInventoryPort
import com.caltania.xenvironment.RootFSInstaller
import dev.obnofen.core.designsystem.ControllerFocusRecoveryHost
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.input.android.AndroidControllerInputAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements InputManager.InputDeviceListener so it can be told when input devices are added,
 * removed or changed.
 */
class WinNsActivity : AppCompatActivity(),
    InputManager.InputDeviceListener {
    /**
     * Null until a navigation handler is set; the handler takes a raw input event and returns a
     * Boolean.
     */
    private var dispatchControllerNavigation: ((InputEvent) -> Boolean)? = null
    private val controllerInput = AndroidControllerInputAdapter()

    /**
     * Lazy because the adapter takes the activity as its Context, which is usable only once the
     * activity is attached; the same holds for the other lazy fields built from this.
     */
    private val storageInventory: CaltaniaStorageInventoryPort by lazy { CaltaniaStorageInventoryAdapter(this) }
    internal val backupServices by lazy { WinNsBackupServices(this) }
    private val containerConfigs: CaltaniaContainerConfigPort by lazy { CaltaniaContainerConfigAdapter(this) }
    private val containerInventory: CaltaniaContainerInventory by lazy { CaltaniaContainerInventoryAdapter(this) }
    private val shortcutConfigs: CaltaniaShortcutConfigPort by lazy { CaltaniaShortcutConfigAdapter(this) }
    private val catalogServices by lazy { WinNsCatalogServices(this) }
    /**
     * The coordinator gets its own game catalog coordinator, created on the same first access.
     */
    private val saveBindings by lazy {
        OssSaveShortcutBindingCoordinator(
            this,
            OssGameCatalogCoordinator(this),
        )
    }
    private val controllerRegistry = AndroidControllerDeviceRegistry()
    /**
     * Resolved on first use because getSystemService needs the attached activity; the cast assumes
     * INPUT_SERVICE yields an InputManager.
     */
    private val inputManager by lazy { getSystemService(INPUT_SERVICE) as InputManager }
    /**
     * Each snapshot the probe reports is forwarded to setControllerProbeSnapshot on the activity.
     */
    private val controllerProbe by lazy {
        AndroidControllerProbe(
            onSnapshot = { setControllerProbeSnapshot(it) },
        )
    }

    /**
     * One repository instance is shared by all six artifact use cases below.
     */
    private val artifactRepository by lazy { WinNsArtifactRepository(this) }
    private val observeArtifacts by lazy { ObserveArtifactsUseCase(artifactRepository) }
    private val refreshArtifacts by lazy { RefreshArtifactsUseCase(artifactRepository) }
    private val deleteArtifact by lazy { DeleteArtifactUseCase(artifactRepository) }
    private val exportArtifact by lazy { ExportArtifactUseCase(artifactRepository) }
    private val readArtifactPreview by lazy { ReadArtifactPreviewUseCase(artifactRepository) }
    private val collectDiagnosticReport by lazy { CollectDiagnosticReportUseCase(artifactRepository) }
    private val productBuildLabel by lazy { BuildConfig.OBNOFEN_BUILD_LABEL }
    /**
     * Cloud maintenance is passed as a lambda and the permission check as a function reference, so
     * the view model calls back into the activity.
     */
    internal val homeViewModel by lazy {
        WinNsHomeViewModel(
            cloudMaintenance = { dispatchCloudMaintenance() },
            hasUpdatePermission = ::hasCloudMaintenancePermission,
        )
    }
    /**
     * The callback invokes the refresh use case, which builds the artifact repository on first use
     * if needed.
     */
    internal val storageAttention by lazy { StorageAttentionViewModel(this) { refreshArtifacts() } }
}
