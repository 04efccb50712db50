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
 * Receives device add, remove and change callbacks through the listener registered in onCreate.
 */
class WinNsActivity : AppCompatActivity(),
    InputManager.InputDeviceListener {
    /**
     * Stays null until ControllerFocusRecoveryHost hands over its dispatcher during composition,
     * so events arriving before then have no navigation handler.
     */
    private var dispatchControllerNavigation: ((InputEvent) -> Boolean)? = null
    private val controllerInput = AndroidControllerInputAdapter()

    private val storageInventory: CaltaniaStorageInventoryPort by lazy { CaltaniaStorageInventoryAdapter(this) }
    internal val backupServices by lazy { WinNsBackupServices(this) }
    private val containerConfigs: CaltaniaContainerConfigPort by lazy { CaltaniaContainerConfigAdapter(this) }
    private val containerInventory: CaltaniaContainerInventory by lazy { CaltaniaContainerInventoryAdapter(this) }
    private val shortcutConfigs: CaltaniaShortcutConfigPort by lazy { CaltaniaShortcutConfigAdapter(this) }
    private val catalogServices by lazy { WinNsCatalogServices(this) }
    /**
     * These lazy delegates use the default synchronized mode, so services first touched from the
     * IO coroutines below are still built only once.
     */
    private val saveBindings by lazy {
        OssSaveShortcutBindingCoordinator(
            this,
            OssGameCatalogCoordinator(this),
        )
    }
    private val controllerRegistry = AndroidControllerDeviceRegistry()
    private val inputManager by lazy { getSystemService(INPUT_SERVICE) as InputManager }
    private val controllerProbe by lazy {
        AndroidControllerProbe(
            onSnapshot = { setControllerProbeSnapshot(it) },
        )
    }

    private val artifactRepository by lazy { WinNsArtifactRepository(this) }
    private val observeArtifacts by lazy { ObserveArtifactsUseCase(artifactRepository) }
    private val refreshArtifacts by lazy { RefreshArtifactsUseCase(artifactRepository) }
    private val deleteArtifact by lazy { DeleteArtifactUseCase(artifactRepository) }
    private val exportArtifact by lazy { ExportArtifactUseCase(artifactRepository) }
    private val readArtifactPreview by lazy { ReadArtifactPreviewUseCase(artifactRepository) }
    private val collectDiagnosticReport by lazy { CollectDiagnosticReportUseCase(artifactRepository) }
    private val productBuildLabel by lazy { BuildConfig.OBNOFEN_BUILD_LABEL }
    internal val homeViewModel by lazy {
        WinNsHomeViewModel(
            cloudMaintenance = { dispatchCloudMaintenance() },
            hasUpdatePermission = ::hasCloudMaintenancePermission,
        )
    }
    internal val storageAttention by lazy { StorageAttentionViewModel(this) { refreshArtifacts() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window is created with it.
        AppUtils.setActivityTheme(this)
        super.onCreate(savedInstanceState)
        AppUtils.hideSystemUI(this)
        window.decorView.setDefaultFocusHighlightEnabled(false)
        // A null handler delivers device callbacks on the calling thread's looper, which is the
        // main thread here.
        inputManager.registerInputDeviceListener(this, null)
        // Devices already attached before the listener existed produce no callback, so the
        // registry is filled once up front.
        controllerRegistry.refresh()
        // Resume pending cloud save transfers unless restore recovery blocks them.
        lifecycleScope.launch(Dispatchers.IO) {
            // This job starts about 200 ms after the catalog refresh. Both jobs are cancelled with
            // lifecycleScope if the activity is destroyed during the delay.
            delay(1000)
            val recovery = OssSaveRestoreRecoveryGate.reconcileAtAppStart(this@WinNsActivity)
            // Only BLOCKED suppresses the resume; every other recovery outcome lets eligible
            // transfers continue.
            if (recovery != OssSavePublishRecovery.BLOCKED) {
                OssCloudSaveTransferService.resumeEligible(this@WinNsActivity, backupServices)
            }
        }
        // Refresh the game library once the catalog refresh call returned without throwing.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(800)
            if (
                runCatching {
                    catalogServices.refreshCatalog()
                }.isSuccess
            ) {
                gameLibrary.refresh()
            }
        }
        // Transfers resume only if permission is already held; nothing here requests it.
        if (hasArchiveStoragePermissions()) resumeEligibleArchiveTransfers()
        setContent {
            // The first frames render with default ProductPreferences until the flow emits.
            val preferences = productPreferences.observeProductPreferences()
                .collectAsStateWithLifecycle(
                    initialValue = ProductPreferences(),
                ).value
            // Runs after every successful recomposition. Any confirm setting other than SOUTH
            // makes the east button confirm.
            SideEffect {
                controllerInput.eastButtonConfirms =
                    preferences.confirmButton != ConfirmButtonPreference.SOUTH
            }
            ObnoFenTheme(
                appearance = preferences.appearance,
                reduceMotion = preferences.reduceMotion,
                confirmButton = preferences.confirmButton,
            ) {
                ControllerFocusRecoveryHost(
                    onControllerNavigationReady = { dispatchControllerNavigation = it },
                ) {
                    focusRecoveryContent(preferences)
                }
            }
        }
        // Runs after setContent, and first access here can create homeViewModel.
        RootFSInstaller.installIfNeeded(this, homeViewModel::refresh)
    }

}
