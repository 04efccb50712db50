/*
 * Hosts the whole Compose UI: one MutableState of WinNsDestination picks the route that
 * WinNsDestinationContent draws, and a return-destination state for each screen decides where its
 * back action goes. Lazily built ports and services (runtime engine, game library, catalog,
 * backup) are shared by every route and by the background jobs that onCreate starts to resume
 * transfers and refresh the catalog. Controller key and motion events are caught in
 * dispatchKeyEvent and dispatchGenericMotionEvent, passed to a probe and a continuous-input
 * handler, and turned into synthetic arrow keys sent through the focus-recovery host. Archive
 * transfers go through a storage-then-notification permission chain held in two pending callback
 * slots. Runtime session notices are restored on each resume and acknowledged on dismissal. Game
 * Center profiles become containers with a desktop shortcut and a stored binding.
 */
package com.caltania.winns

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.hardware.input.InputManager.InputDeviceListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.aijiku.winns.R
import com.caltania.MainActivity
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.core.AppUtils
import com.caltania.core.FileUtils
import com.caltania.core.WineUtils
import com.caltania.winns.account.WinnsAccountDialog
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.save.OssCloudSaveTransferService
import com.caltania.winns.backup.save.OssSavePublishRecovery
import com.caltania.winns.backup.save.OssSaveRestoreRecoveryGate
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.captures.AndroidSupportReportPort
import com.caltania.winns.captures.WinNsArtifactRepository
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.container.CaltaniaContainerInventory
import com.caltania.winns.container.CaltaniaContainerSettingsActivity
import com.caltania.winns.container.WinNsContainerManagementRoute
import com.caltania.winns.gamedetail.WinNsGameDetailRoute
import com.caltania.winns.home.WinNsHomeScreen
import com.caltania.winns.home.WinNsHomeUiState
import com.caltania.winns.home.WinNsHomeViewModel
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import com.caltania.winns.input.AndroidControllerProbe
import com.caltania.winns.input.WinNsInputProfilesActivity
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.membership.AndroidAlipayPaymentLauncher
import com.caltania.winns.membership.AndroidUploadedGameDiscoveryPort
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.runtimeTargetGameId
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import com.caltania.winns.runtime.session.RuntimeSessionNoticeDialog
import com.caltania.winns.runtime.session.acknowledgeAndRestoreRuntimeSessionNotice
import com.caltania.winns.settings.AndroidHomeBackgroundImporter
import com.caltania.winns.settings.SharedPreferencesUserPreferencesRepository
import com.caltania.winns.storage.AndroidStorageAttentionPort
import com.caltania.winns.storage.CaltaniaStorageInventoryPort
import com.caltania.winns.storage.StorageAttentionViewModel
import com.caltania.winns.ui.WinNsImportGameFlow
import com.caltania.xenvironment.RootFSInstaller
import dev.obnofen.core.designsystem.ControllerFocusRecoveryHost
import dev.obnofen.core.designsystem.HandheldPageEntrance
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupEntryRequest
import dev.obnofen.feature.backup.BackupRoute
import dev.obnofen.feature.backup.CloudLibraryTab
import dev.obnofen.feature.backup.ExternalAuthorizationRequest
import dev.obnofen.feature.captures.CapturesRoute
import dev.obnofen.input.controller.ControllerDevice
import dev.obnofen.feature.controllers.ControllerProbeSnapshot
import dev.obnofen.feature.controllers.ControllersRoute
import dev.obnofen.feature.gamecenter.GameCenterContainerProfileUi
import dev.obnofen.feature.gamecenter.GameCenterRoute
import dev.obnofen.feature.library.LibraryRoute
import dev.obnofen.feature.membership.MembershipRoute
import dev.obnofen.feature.settings.SettingsRoute
import dev.obnofen.feature.settings.StorageCleanupDialog
import dev.obnofen.input.android.AndroidControllerInputAdapter
import dev.obnofen.input.android.ControllerContinuousInputHandler
import dev.obnofen.input.android.toAndroidKeyCode
import dev.obnofen.input.controller.FocusDirection
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher activity. Receives device add, remove and change callbacks through the listener
 * registered in onCreate.
 */
class WinNsActivity : AppCompatActivity(), InputDeviceListener {

    /**
     * Built on first access. gameLibrary, backupServices, saveBindings and the home view model
     * factory all share this one engine instance.
     */
    val runtimeEngine: CaltaniaRuntimeEngine by lazy { CaltaniaRuntimeEngine(this) }
    /**
     * Its constructor reads runtimeEngine and catalogServices, so first access builds both of
     * those as well.
     */
    val gameLibrary: CaltaniaGameLibraryPort by lazy {
        CaltaniaGameLibraryPort(this, runtimeEngine, catalogServices.repository)
    }
    private val productPreferences by lazy { SharedPreferencesUserPreferencesRepository(this) }
    private val homeBackgroundImporter by lazy { AndroidHomeBackgroundImporter(this, productPreferences) }
    private val storageInventory by lazy { CaltaniaStorageInventoryPort(this) }

    /**
     * Touching this also builds the catalog services and the runtime engine. Transfer resumption
     * in onCreate and several routes use this same instance.
     */
    internal val backupServices by lazy { WinNsBackupServices(this, catalogServices.repository, runtimeEngine) }
    private val containerConfigs by lazy { CaltaniaContainerConfigPort(this) }
    private val containerInventory by lazy { CaltaniaContainerInventory(this) }
    /**
     * The target-id lookup wraps gameLibrary, so shortcut configuration turns a GameId into a
     * target through the same library port the screens use.
     */
    private val shortcutConfigs by lazy {
        CaltaniaShortcutConfigPort(
            this,
            WinNsActivityShortcutConfigsTargetId(gameLibrary),
        )
    }
    internal val catalogServices by lazy { WinNsCatalogServices(this) }
    /**
     * Save bindings resolve game ids through their own wrapper class around the same gameLibrary
     * port.
     */
    private val saveBindings by lazy {
        OssSaveShortcutBindingCoordinator(
            this,
            catalogServices.repository,
            runtimeEngine,
            WinNsActivitySaveBindingsTargetId(gameLibrary),
        )
    }
    private val controllerRegistry = AndroidControllerDeviceRegistry()
    private val controllerInput = AndroidControllerInputAdapter()
    /**
     * Set by ControllerFocusRecoveryHost once it is composed. Until then, onContinuousInput sends
     * its synthetic keys directly.
     */
    private var dispatchControllerNavigation: ((() -> Unit) -> Unit)? = null
    /**
     * Each of these two slots holds at most one action waiting on a permission result; a later
     * request overwrites an earlier one that has not been answered.
     */
    private var pendingArchiveNotificationTransfer: (() -> Unit)? = null
    private var pendingArchiveStorageTransfer: (() -> Unit)? = null
    /**
     * The pending action is taken and cleared before the result is checked, so it runs at most
     * once. If both storage permissions are now granted, eligible archive transfers resume and any
     * pending action moves on to the notification step. A request made without a pending action
     * does nothing on denial.
     */
    private val archiveStoragePermission = registerForActivityResult(RequestMultiplePermissions()) {
        val pending = pendingArchiveStorageTransfer
        pendingArchiveStorageTransfer = null
        if (hasArchiveStoragePermissions()) {
            resumeEligibleArchiveTransfers()
            if (pending != null) {
                runAfterTransferNotificationPermission(pending)
            }
        } else if (pending != null) {
            // Shown on denial only when a transfer was waiting on this result.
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
     * Lazy, so the system service is looked up in onCreate and not during construction, when the
     * activity has no base context yet.
     */
    private val inputManager by lazy { getSystemService(INPUT_SERVICE) as InputManager }
    /**
     * Compose state, so the Controllers screen shows each new value. It holds a key code name from
     * dispatchKeyEvent or a FocusDirection name from onContinuousInput.
     */
    private var lastControllerInput by mutableStateOf("")
    /**
     * Device id and source of the latest controller motion, stamped on synthetic keys. Before any
     * motion arrives they are 0 and SOURCE_GAMEPAD.
     */
    private var lastMotionDeviceId = 0
    private var lastMotionSource = InputDevice.SOURCE_GAMEPAD
    /**
     * Replaced by the probe callback and read as Compose state by the Controllers route.
     */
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
     * Reports come from a collector bound to this activity and are stored through the same
     * artifact repository that the Captures route lists.
     */
    private val collectDiagnosticReport by lazy { CollectDiagnosticReportUseCase(WinNsDiagnosticReportCollector(this), artifactRepository) }
    private val productBuildLabel by lazy {
        // A null versionName yields "winNS development · Caltania runtime". For "1.2" the label is
        // "winNS 1.2 · Caltania runtime".
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "development"
        "winNS $version · Caltania runtime"
    }
    /**
     * The factory receives gameLibrary::launchTarget, so launches from Home go through the library
     * port.
     */
    internal val homeViewModel: WinNsHomeViewModel by viewModels {
        WinNsHomeViewModel.Factory(
            runtimeEngine = runtimeEngine,
            targetLauncher = gameLibrary::launchTarget,
        )
    }
    /**
     * The port is built with applicationContext rather than the activity.
     */
    internal val storageAttention: StorageAttentionViewModel by viewModels {
        val port = AndroidStorageAttentionPort(applicationContext, backupServices)
        StorageAttentionViewModel.Factory(port)
    }

    /**
     * Compose state read by the notice dialog and the GameDetail route; null means no dialog. It
     * is written by restore on resume, by dismiss or fallback acknowledgement, and by
     * reportLaunchFailure.
     */
    internal var runtimeSessionNotice by mutableStateOf<RuntimeSessionNotice?>(null)
    /**
     * Incremented in every onResume and passed to the GameDetail and Containers routes.
     */
    private var resumeGeneration by mutableIntStateOf(0)
    /**
     * Directions from stick or hat motion arrive at onContinuousInput, together with a flag that
     * marks repeats.
     */
    private val continuousInputHandler by lazy {
        ControllerContinuousInputHandler(
            onDirection = { direction: FocusDirection, isRepeat: Boolean ->
                onContinuousInput(direction, isRepeat)
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and before any content is set.
        AppUtils.setActivityTheme(this)
        super.onCreate(savedInstanceState)
        AppUtils.hideSystemUI(this)
        window.decorView.setDefaultFocusHighlightEnabled(false)
        // Paired with unregisterInputDeviceListener in onDestroy. With a null handler, callbacks
        // arrive on the calling thread's looper.
        inputManager.registerInputDeviceListener(this, null)
        controllerRegistry.refresh()
        // Resume pending cloud save transfers unless restore recovery blocks them.
        lifecycleScope.launch(Dispatchers.IO) {
            // This job waits 1000 ms and the catalog job below waits 800 ms, so it starts about
            // 200 ms later; both run on the IO dispatcher.
            delay(1000)
            // Reconciliation always runs first; only a BLOCKED result skips resuming cloud save
            // transfers.
            val recovery = OssSaveRestoreRecoveryGate.reconcileAtAppStart(this@WinNsActivity)
            if (recovery != OssSavePublishRecovery.BLOCKED) {
                OssCloudSaveTransferService.resumeEligible(this@WinNsActivity, backupServices)
            }
        }
        // Refresh the game library once the catalog refresh call returned without throwing.
        lifecycleScope.launch(Dispatchers.IO) {
            // If refreshCatalog throws, runCatching swallows the exception and the library refresh
            // is skipped.
            delay(800)
            if (
                runCatching {
                    catalogServices.refreshCatalog()
                }.isSuccess
            ) {
                gameLibrary.refresh()
            }
        }
        // Without both storage permissions nothing resumes here; the permission callback resumes
        // transfers once they are granted.
        if (hasArchiveStoragePermissions()) resumeEligibleArchiveTransfers()
        setContent {
            // Until the repository emits, the default ProductPreferences drives the theme and the
            // confirm button.
            val preferences = productPreferences.observeProductPreferences()
                .collectAsStateWithLifecycle(
                    initialValue = ProductPreferences(),
                ).value
            // Runs after each committed composition so the adapter follows the current preference.
            // SOUTH passes false, so south confirms; any other choice passes true, so east
            // confirms.
            SideEffect {
                controllerInput.setEastButtonConfirms(
                    preferences.confirmButton != ConfirmButtonPreference.SOUTH,
                )
            }
            ObnoFenTheme(
                appearance = preferences.appearance,
                reduceMotion = preferences.reduceMotion,
                confirmButton = preferences.confirmButton,
            ) {
                // The host hands over its navigation dispatcher, which is stored for
                // onContinuousInput.
                ControllerFocusRecoveryHost(
                    onControllerNavigationReady = { dispatchControllerNavigation = it },
                ) {
                    onCreateContent(preferences)
                }
            }
        }
        // Passes the Home view model's refresh as the installer's callback.
        RootFSInstaller.installIfNeeded(this, homeViewModel::refresh)
    }

    /**
     * Holds the navigation state and starts the effect collectors; WinNsDestinationContent draws
     * the chosen screen, and the cleanup, notice and account dialogs sit above it.
     */
    @Composable
    private fun onCreateContent(preferences: ProductPreferences) {
        // The current screen. Every back action reads one of the return-destination states below,
        // and each of them defaults to Home.
        val destinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val gameDetailReturnDestinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val backupReturnDestinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val membershipReturnDestinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val backupEntryState = remember { mutableStateOf<BackupEntryRequest?>(null) }
        // Each new value restarts the reset effect below and rebuilds the callbacks remembered
        // with accountGeneration as a key.
        val accountGeneration = backupServices.membership.accountGeneration.collectAsStateWithLifecycle().value
        // The generation under which backupEntryState was created. Backup receives the entry only
        // while this equals the current generation.
        val backupEntryAccountGenerationState = remember { mutableStateOf<Long?>(null) }
        // A backup entry belongs to the account generation it was opened under.
        LaunchedEffect(accountGeneration) {
            WinNsBackupEntryReset(accountGeneration, backupEntryAccountGenerationState, backupEntryState).run()
        }
        // Remembered, so one instance is kept across recompositions and handed to Game Center as
        // its cloud status source.
        val uploadedDiscovery = remember { AndroidUploadedGameDiscoveryPort(backupServices) }
        val containersReturnDestinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val capturesReturnDestinationState = remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        val accountDialogVisibleState = remember { mutableStateOf(false) }
        // Stays Loading until the library emits.
        val librarySnapshot = gameLibrary
            .observeLibrary()
            .collectAsStateWithLifecycle(GameLibrarySnapshot.Loading)
            .value
        val state = homeViewModel.state.collectAsStateWithLifecycle().value
        val storageDialog = storageAttention.dialog.collectAsStateWithLifecycle().value
        val controllerDevices = controllerRegistry.devices.collectAsStateWithLifecycle().value
        // Keyed on the storage view model, so the effects start once and restart only if a
        // different instance is supplied.
        LaunchedEffect(storageAttention) { WinNsStorageAttentionEffects(this@WinNsActivity).run() }
        // Kept across recompositions and handed to WinNsInitialHomeRefresh on every destination
        // change.
        val isInitialHomeLaunchState = remember { mutableStateOf(true) }
        // Restarts on each destination change, which cancels the previous run.
        LaunchedEffect(destinationState.value) {
            WinNsInitialHomeRefresh(this@WinNsActivity, isInitialHomeLaunchState, destinationState).run()
        }
        LaunchedEffect(homeViewModel) {
            // Keyed on the view model, so the collector runs once per instance.
            HomeEffectsCollector(
                this@WinNsActivity,
                gameDetailReturnDestinationState,
                destinationState,
                backupEntryState,
                backupReturnDestinationState,
                capturesReturnDestinationState,
                accountDialogVisibleState,
                containersReturnDestinationState,
            )()
        }
        // Per-game lookups, rebuilt only when the library snapshot changes.
        val coverUrlsByGameId =
            remember(librarySnapshot) {
                // Only a Ready snapshot yields entries, and games without a cover URL are left
                // out. Loading and any other state give an empty map.
                val games = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games
                games?.mapNotNull { game -> game.coverUrl?.let { game.id to it } }?.toMap() ?: emptyMap()
            }
        val lastPlayedByGameId =
            remember(librarySnapshot) {
                val games = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games
                // Unlike covers, every Ready game gets an entry here, and null last-played values
                // are kept.
                games?.associate { it.id to it.lastPlayedAtEpochMillis } ?: emptyMap()
            }

        // Keyed on the destination, so each switch plays the page entrance for the new screen.
        HandheldPageEntrance(destinationState.value) {
            WinNsDestinationContent(
                state,
                preferences,
                controllerDevices,
                librarySnapshot,
                coverUrlsByGameId,
                lastPlayedByGameId,
                uploadedDiscovery,
                accountGeneration,
                destinationState,
                gameDetailReturnDestinationState,
                backupEntryAccountGenerationState,
                backupEntryState,
                backupReturnDestinationState,
                membershipReturnDestinationState,
                accountDialogVisibleState,
                containersReturnDestinationState,
                capturesReturnDestinationState,
            )
        }

        // Shown only when nothing else claims the screen: no account dialog, no runtime notice,
        // not on Settings and no launch in progress. For example, a cleanup prompt raised while
        // Settings is open waits until the user leaves Settings.
        if (storageDialog != null &&
            !accountDialogVisibleState.value &&
            runtimeSessionNotice == null &&
            destinationState.value != WinNsDestination.Settings &&
            state.launchingTargetId == null
        ) {
            StorageCleanupDialog(
                state = storageDialog,
                onDismiss = StorageDismissAction(storageAttention),
                onConfirm = StorageConfirmAction(storageAttention),
                onKeep = StorageKeepInstallersAction(storageAttention),
            )
        }
        runtimeSessionNotice?.let { notice ->
            RuntimeSessionNoticeDialog(
                notice = notice,
                onDismissRequest = {
                    if (runtimeSessionNotice?.sessionId == notice.sessionId) {
                        // The acknowledged notice is replaced by whatever
                        // acknowledgeAndRestoreRuntimeSessionNotice returns, which may be another
                        // notice or null.
                        runtimeSessionNotice =
                            acknowledgeAndRestoreRuntimeSessionNotice(
                                notice,
                                RestoreSessionResultPeek(runtimeEngine),
                                SessionResultAcknowledger(runtimeEngine)::invoke,
                            )
                    }
                },
                onFallbackToBox64 =
                    if (notice.fallbackToBox64Available) {
                        {
                            // Taken from the captured notice, so the fallback targets this
                            // dialog's game even after runtimeSessionNotice has been replaced.
                            val targetId = notice.targetId
                            // This uses the same guard as dismiss, so a stale dialog cannot clear
                            // a newer notice. The fallback below still uses this notice's target.
                            if (runtimeSessionNotice?.sessionId == notice.sessionId) {
                                runtimeSessionNotice =
                                    acknowledgeAndRestoreRuntimeSessionNotice(
                                        notice,
                                        RestoreSessionResultPeek(runtimeEngine),
                                        SessionResultAcknowledger(runtimeEngine)::invoke,
                                    )
                            }
                            // A blank target means there is nothing to move to Box64. In that
                            // case only the acknowledgement happens.
                            if (targetId.isNotBlank()) {
                                // Runs in lifecycleScope, so it is cancelled if the activity is
                                // destroyed.
                                lifecycleScope.launch { fallbackToBox64(targetId) }
                            }
                        }
                    } else {
                        // The dialog gets no fallback action when the notice does not offer one.
                        null
                    },
            )
        }

        if (accountDialogVisibleState.value) {
            WinnsAccountDialog(
                backupServices = backupServices,
                onDismissRequest = { accountDialogVisibleState.value = false },
                onOpenMembership = {
                    accountDialogVisibleState.value = false
                    if (destinationState.value != WinNsDestination.Membership) {
                        // Skipped when already on Membership, so back from Membership never leads
                        // to Membership itself.
                        membershipReturnDestinationState.value = destinationState.value
                    }
                    destinationState.value = WinNsDestination.Membership
                },
            )
        }
    }

    /**
     * Maps the current destination to its route and wires each route's callbacks to the shared
     * navigation states. Callbacks are wrapped in remember so the same lambda instances survive
     * recomposition; callbacks keyed on accountGeneration or a map are rebuilt when that value
     * changes. A screen that can be entered from more than one place gets a return destination
     * recorded before the switch, and its back action reads that value.
     */
    @Composable
    private fun WinNsDestinationContent(
        state: WinNsHomeUiState,

        preferences: ProductPreferences,
        controllerDevices: List<ControllerDevice>,
        librarySnapshot: GameLibrarySnapshot,
        coverUrlsByGameId: Map<GameId, String>,
        lastPlayedByGameId: Map<GameId, Long?>,
        uploadedDiscovery: AndroidUploadedGameDiscoveryPort,
        accountGeneration: Long,
        destinationState: MutableState<WinNsDestination>,
        gameDetailReturnDestinationState: MutableState<WinNsDestination>,
        backupEntryAccountGenerationState: MutableState<Long?>,
        backupEntryState: MutableState<BackupEntryRequest?>,
        backupReturnDestinationState: MutableState<WinNsDestination>,
        membershipReturnDestinationState: MutableState<WinNsDestination>,
        accountDialogVisibleState: MutableState<Boolean>,
        containersReturnDestinationState: MutableState<WinNsDestination>,
        capturesReturnDestinationState: MutableState<WinNsDestination>,
    ) {
        // The GameDetail branch binds destination so that its gameId can be read.
        when (val destination = destinationState.value) {
            // Lookup objects are remembered against their inputs. The cover and last-played
            // lookups follow the maps rebuilt in onCreateContent.
            WinNsDestination.Home -> WinNsHomeScreen(
                state = state,

                preferences = preferences,
                controllerCount = controllerDevices.size,
                librarySnapshot = librarySnapshot,
                preferredTargetId = remember(gameLibrary) { TargetIdMapper(gameLibrary) },
                gameIdForTarget = remember(gameLibrary) { GameIdLookup(gameLibrary) },
                coverUrlForGame = remember(coverUrlsByGameId) { CoverUrlLookup(coverUrlsByGameId) },
                lastPlayedForGame = remember(lastPlayedByGameId) { LastPlayedLookup(lastPlayedByGameId) },
                onAction = remember(homeViewModel) { HomeActionHandler(homeViewModel) },
            )
            WinNsDestination.Library -> LibraryRoute(
                gameLibrary = gameLibrary,
                // The opener stores Library as the return destination before switching, so the
                // GameDetail onBack reads Library rather than a value left by another entry point.
                onOpenGame = remember { GameDetailOpener(gameDetailReturnDestinationState, destinationState) },
                onOpenImport = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onOpenSettings = remember { { destinationState.value = WinNsDestination.Settings } },
                onOpenHome = remember { { destinationState.value = WinNsDestination.Home } },
            )
            WinNsDestination.ImportGame -> {
                // Collects only while this branch is composed and starts from an empty list.
                val catalogEntries by catalogServices.observeCatalogEntries()
                    .collectAsStateWithLifecycle(emptyList())
                // Both completion and back lead to Library. Viewing a detail goes through
                // onGameIdPicked, so back from the detail returns to the import flow.
                WinNsImportGameFlow(
                    catalogEntries = catalogEntries,
                    runProfileRepo = catalogServices.repository,
                    gameLibrary = gameLibrary,
                    onImportComplete = remember { { destinationState.value = WinNsDestination.Library } },
                    onBack = remember { { destinationState.value = WinNsDestination.Library } },
                    onViewGameDetail = remember {
                        { gameId: String -> onGameIdPicked(gameDetailReturnDestinationState, destinationState, gameId) }
                    },
                    catalogRepository = catalogServices.repository,
                )
            }
            // Game Center receives the catalog use cases directly from catalogServices.
            WinNsDestination.GameCenter -> GameCenterRoute(
                observeCatalogEntries = catalogServices.observeCatalogEntries,
                refreshCatalog = catalogServices.refreshCatalog,
                gameLibrary = gameLibrary,
                getCatalogPage = catalogServices.getCatalogPage,
                getGameDetail = catalogServices.getGameDetail,
                getCatalogCategories = catalogServices.getCatalogCategories,
                getRunProfiles = catalogServices.getRunProfiles,
                onOpenGameDetail = remember { GameCenterDetailOpener(gameDetailReturnDestinationState, destinationState) },
                onOpenImport = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onOpenContainerProfile = remember {
                    { gameTitle: String, profile: GameCenterContainerProfileUi, gameId: String? ->
                        createContainerFromProfile(this, gameTitle, profile, gameId)
                    }
                },
                onOpenHome = remember { { destinationState.value = WinNsDestination.Home } },
                cloudStatus = uploadedDiscovery,
                accountGeneration = accountGeneration,
                // A cloud game opens Backup on that game, and back returns to Game Center.
                onOpenAccount = remember(accountGeneration) {
                    // Rebuilt when accountGeneration changes, so the generation it stamps on an
                    // entry is the current one.
                    BackupStarter(
                        accountGeneration,
                        backupEntryAccountGenerationState,
                        backupEntryState,
                        backupReturnDestinationState,
                        destinationState,
                    )
                },
                onOpenCloudLibrary = remember(accountGeneration) {
                    {
                        // Stamped first, so the Backup branch's generation check accepts the new
                        // entry.
                        backupEntryAccountGenerationState.value = accountGeneration
                        // A fresh random requestId makes each open a distinct request, even for
                        // the same tab. This request targets the cloud library files tab.
                        backupEntryState.value = BackupEntryRequest(
                            requestId = UUID.randomUUID().toString(),
                            targetTab = CloudLibraryTab.BAIDU_FILES,
                        )
                        backupReturnDestinationState.value = WinNsDestination.GameCenter
                        destinationState.value = WinNsDestination.Backup
                    }
                },
                onOpenMembership = remember {
                    {
                        // Back from Membership then returns to Game Center.
                        membershipReturnDestinationState.value = WinNsDestination.GameCenter
                        destinationState.value = WinNsDestination.Membership
                    }
                },
                onOpenAccountEntry = remember {
                    { accountDialogVisibleState.value = true }
                },
            )
            is WinNsDestination.GameDetail -> WinNsGameDetailRoute(
                gameId = destination.gameId,
                librarySnapshot = librarySnapshot,
                resumeGeneration = resumeGeneration,
                gameLibrary = gameLibrary,
                containerConfigs = containerConfigs,
                shortcutConfigs = shortcutConfigs,
                saveBindings = saveBindings,
                runtimeSessionNotice = runtimeSessionNotice,
                catalogServices = catalogServices,
                backupServices = backupServices,
                onBack = remember {
                    { destinationState.value = gameDetailReturnDestinationState.value }
                },
                onOpenContainerSettings = remember {
                    { containerId: String ->
                        containerId.toIntOrNull()?.let { openContainerSettingsFromCard(this, it) }
                        // Non-numeric ids are ignored: "12" opens container 12 and "abc" does
                        // nothing. The explicit Unit makes the lambda return Unit in both cases.
                        Unit
                    }
                },
                onOpenAdvancedSettings = remember {
                    {
                        // Builds the same intent as legacyMainIntent(R.id.menu_item_shortcuts).
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra("selected_menu_item_id", R.id.menu_item_shortcuts),
                        )
                    }
                },
                onLaunchFailed = remember {
                    { targetId: String, reason: String -> reportLaunchFailure(this, targetId, reason) }
                },
            )
            // Back from Settings always goes to Home.
            WinNsDestination.Settings -> SettingsRoute(
                preferences = productPreferences,
                storageInventory = storageInventory,
                buildLabel = productBuildLabel,
                onBack = remember { { destinationState.value = WinNsDestination.Home } },
                onOpenLegacyContainers = remember { { startActivity(legacyMainIntent(R.id.menu_item_containers)) } },
                onOpenLegacySettings = remember { { startActivity(legacyMainIntent(R.id.menu_item_settings)) } },
                onOpenContainerSettings = remember {
                    {
                        // Back from Containers then returns to Settings.
                        containersReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Containers
                    }
                },
                onOpenInputSettings = remember { { startActivity(Intent(this, WinNsInputProfilesActivity::class.java)) } },
                onOpenBackupSettings = remember {
                    {
                        // Clearing the entry opens Backup without a targeted request.
                        backupEntryState.value = null
                        backupReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Backup
                        // Prompts for storage permissions without a pending action, so a denial
                        // shows nothing here.
                        requestArchiveStoragePermissionsIfNeeded()
                    }
                },
                onOpenAccount = remember { { accountDialogVisibleState.value = true } },
                onOpenCaptures = remember {
                    {
                        capturesReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Captures
                    }
                },
                onOpenMembership = remember {
                    {
                        membershipReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Membership
                    }
                },
                homeBackgroundImporter = homeBackgroundImporter,
            )
            // Launch failures from this screen carry a blank target id, so the notice dialog's
            // fallback only acknowledges the notice.
            WinNsDestination.Containers -> WinNsContainerManagementRoute(
                resumeGeneration = resumeGeneration,
                containerInventory = containerInventory,
                containerConfigs = containerConfigs,
                runtimeEngine = runtimeEngine,
                onBack = remember {
                    { destinationState.value = containersReturnDestinationState.value }
                },
                onOpenLegacyEditor = remember {
                    { startActivity(legacyMainIntent(R.id.menu_item_containers)) }
                },
                onLaunchFailed = remember { { reason: String -> reportLaunchFailure(this, "", reason) } },
            )
            WinNsDestination.Membership -> MembershipRoute(
                membership = backupServices.membership,
                onBack = remember {
                    {
                        // Goes to whichever screen recorded itself before opening Membership, or
                        // Home when none did.
                        destinationState.value = membershipReturnDestinationState.value
                    }
                },
                onOpenAccountSettings = remember { { accountDialogVisibleState.value = true } },
                onExternalExecution = remember { { execution: String -> executeMembershipExternal(execution) } },
            )
            WinNsDestination.Backup -> BackupRoute(
                services = backupServices,
                tasks = backupServices.tasks,
                onExternalAuthorizationRequested = remember {
                    { request: ExternalAuthorizationRequest -> startBrowsableRequest(this, request) }
                },
                onTransferCompleted = remember {
                    {
                        // The entry is dropped on completion, so a later visit starts without the
                        // old request.
                        backupEntryState.value = null
                        destinationState.value = backupReturnDestinationState.value
                    }
                },
                onBeforeArchiveTransfer = remember { ArchiveTransferPermissionsRunner(this) },
                onOpenImportFlow = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onLaunchGame = remember { GameLaunchHandler(this) },
                // A pending request is only handed over while it belongs to the current account.
                entryRequest = backupEntryState.value?.takeIf {
                    // Example: an entry stamped with generation 3 is passed while the generation
                    // is 3; once it becomes 4, Backup receives null.
                    backupEntryAccountGenerationState.value == accountGeneration
                },
                accountGeneration = accountGeneration,
                onOpenMembership = remember {
                    {
                        // Back from Membership then returns to Backup.
                        membershipReturnDestinationState.value = WinNsDestination.Backup
                        destinationState.value = WinNsDestination.Membership
                    }
                },
            )
            // The controller event flag switches the probe on or off through applyControllerInput.
            WinNsDestination.Controllers -> ControllersRoute(
                connectedControllers = controllerDevices,
                lastInput = lastControllerInput,
                preferences = productPreferences,
                onBack = remember { { destinationState.value = WinNsDestination.Home } },
                probeSnapshot = controllerProbeSnapshot,
                onControllerEvent = remember { { enabled: Boolean -> applyControllerInput(enabled) } },
                onOpenBluetooth = remember {
                    {
                        // A missing Bluetooth settings screen and a SecurityException end in the
                        // same toast instead of a crash.
                        try {
                            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                this,
                                R.string.winns_controller_bluetooth_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                        } catch (e: SecurityException) {
                            Toast.makeText(
                                this,
                                R.string.winns_controller_bluetooth_unavailable,
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                },
                onOpenInputSettings = remember { { startActivity(Intent(this, WinNsInputProfilesActivity::class.java)) } },
                onOpenHome = remember { { destinationState.value = WinNsDestination.Home } },
            )
            // Back returns to the stored destination, which is Settings when Captures was opened
            // from there. The diagnostic flag is ignored.
            WinNsDestination.Captures -> CapturesRoute(
                observeArtifacts = observeArtifacts,
                refreshArtifacts = refreshArtifacts,
                deleteArtifact = deleteArtifact,
                exportArtifact = exportArtifact,
                collectDiagnosticReport = collectDiagnosticReport,
                readArtifactPreview = readArtifactPreview,
                onBack = remember {
                    { destinationState.value = capturesReturnDestinationState.value }
                },
                onGeneratedDiagnostic = remember { { _: Boolean -> } },
                reportPort = remember { AndroidSupportReportPort(this) },
            )
        }
    }

    /**
     * Called back after container creation with the new container, or null. It searches Downloads
     * for the game's executable, writes a .desktop shortcut with identity and renderer data into
     * the container's Desktop folder, and stores a binding from the runtime game id to the
     * shortcut target in shared preferences. Toasts go through runOnUiThread, so the thread that
     * the creation callback uses does not matter.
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
            // Search bases, in order: Downloads/Games/<title>, a case-insensitive name match
            // inside Downloads/Games, Downloads/<title>, then a case-insensitive match directly in
            // Downloads.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val preferredDir = File(downloadsDir, "Games/$gameTitle")
            val preferredMatchDir = File(downloadsDir, "Games")
                .listFiles()
                ?.firstOrNull { it.isDirectory && it.name.equals(gameTitle, ignoreCase = true) }
            val rootDir = File(downloadsDir, gameTitle)
            val rootMatchDir = downloadsDir.listFiles()
                ?.firstOrNull { it.isDirectory && it.name.equals(gameTitle, ignoreCase = true) }
            // A failed listing gives null and is dropped. distinct removes a directory listed
            // twice, such as Downloads/Games/Foo found both as preferredDir and by listing, since
            // File equality compares paths.
            val candidateDirs = listOf(
                preferredDir,
                preferredMatchDir,
                rootDir,
                rootMatchDir,
            ).filterNotNull().distinct()

            var foundExe: File? = null
            // Bases are tried in order, and the first directory that yields an executable wins;
            // bases that are not directories are skipped.
            for (gDir in candidateDirs) {
                if (gDir.isDirectory) {
                    // The walk reaches three levels below the base and keeps files whose extension
                    // is exe in any case.
                    val candidates = gDir.walkTopDown().maxDepth(3).filter { isExeFile(it) }.toList()
                    // An exact "<title>.exe" name is preferred, compared without regard to case.
                    foundExe = candidates.firstOrNull { it.name.equals("$gameTitle.exe", ignoreCase = true) }
                    if (foundExe == null) {
                        // Skip crash reporters, uninstallers, installers and redistributables
                        foundExe = candidates.firstOrNull {
                            val lower = it.name.lowercase()
                            !lower.contains("crash") && !lower.contains("unins") && !lower.contains("setup") && !lower.contains("redist")
                        }
                    }
                    if (foundExe != null) break
                }
            }

            // Example: with a blank DOS mapping, Downloads/Games/Foo/bin/Foo.exe becomes
            // "D:/Games/Foo/bin/Foo.exe". When no executable is found, a default path is built
            // from the title.
            val targetDosExe = if (foundExe != null) {
                val dosPath = WineUtils.unixToDOSPath(foundExe.absolutePath, container)!!
                if (dosPath.isNotBlank()) {
                    dosPath.replace('\\', '/')
                } else {
                    // Made relative to Downloads, with separators turned to forward slashes and
                    // leading slashes removed.
                    val relativePath = foundExe.absolutePath.removePrefix(downloadsDir.absolutePath).replace('\\', '/').trimStart('/')
                    "D:/$relativePath"
                }
            } else {
                "D:/Games/$gameTitle/$gameTitle.exe"
            }

            // Created when missing so that the shortcut can be written.
            val desktop = File(container.userDir, "Desktop")
            if (!desktop.exists()) desktop.mkdirs()
            // Slashes in the title become underscores, which gives the same file name
            // createContainerFromProfile used to derive the runtime game id.
            val shortcutFile = File(desktop, "${shortcutFileTitle(gameTitle)}.desktop")
            // Only ids with this prefix get the STEAM provider, and the text after the prefix
            // becomes the external id. Every other id is LOCAL with no external id.
            val canonicalProvider = when {
                canonicalGameId.startsWith("winns.game.steam.") -> "STEAM"
                else -> "LOCAL"
            }
            val canonicalExternalId = if (canonicalProvider == "STEAM") {
                canonicalGameId.removePrefix("winns.game.steam.")
            } else {
                ""
            }
            // Identity keys are written twice, with and without the winns prefix.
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
                // Always written, even when the canonical id is blank.
                append("winnsRuntimeGameId=$stableRuntimeGameId\n")
                append("runtimeGameId=$stableRuntimeGameId\n")
                // Catalog identity and run-profile keys are written only for a non-blank canonical
                // id, so a null gameId from Game Center leaves them out.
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
            // One entry per runtime game id under "binding.<id>", so a later import with the same
            // id overwrites it. apply writes in the background.
            val preferences = activity.getSharedPreferences("winns-game-container-bindings", MODE_PRIVATE)
            val record = JSONObject()
            record.put("schemaVersion", 1)
            // Example: container 7 with Foo.desktop gives "shortcut:7:Foo.desktop".
            record.put("targetId", "shortcut:${container.id}:${shortcutFile.name}")
            record.put("canonicalGameId", canonicalGameId)
            record.put("saveCompatibilityGroup", canonicalGameId)
            preferences.edit()
                .putString("binding.$stableRuntimeGameId", record.toString())
                .apply()
            // Besides the toast, this also starts a library refresh.
            activity.runOnUiThread {
                showImportedToast(activity, gameTitle, profile)
            }
        } else {
            // Reached when container creation passed null.
            activity.runOnUiThread {
                Toast.makeText(activity, "导入容器配置失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Records ImportGame as the return destination before opening the detail.
     */
    private fun onGameIdPicked(
        gameDetailReturnDestination: MutableState<WinNsDestination>,
        destination: MutableState<WinNsDestination>,
        gameId: String,
    ) {
        gameDetailReturnDestination.value = WinNsDestination.ImportGame
        destination.value = WinNsDestination.GameDetail(GameId(gameId))
    }

    /**
     * Builds the container JSON from a Game Center profile and creates the container
     * asynchronously; the callback then writes the shortcut. The runtime game id computed here
     * goes into both the container's extra data and the shortcut.
     */
    private fun createContainerFromProfile(
        activity: WinNsActivity,
        gameTitle: String,
        profile: GameCenterContainerProfileUi,
        gameId: String?,
    ) {
        val containerManager = ContainerManager(activity)
        // A null game id becomes empty, which leaves out all catalog identity keys here and in the
        // shortcut.
        val resolvedGameId = gameId.orEmpty()
        val rootfs = com.caltania.xenvironment.RootFS.find(activity)
        val defaultWineVersion = com.caltania.core.WineInfo.MAIN_WINE_INFO.identifier()
        // Use the profile's Wine version only when it is installed locally;
        // otherwise fall back to the main Wine build.
        val wineVersion = profile.wineVersion.takeIf {
            it.isNotBlank() && java.io.File(rootfs.installedWineDir, it).exists()
        } ?: defaultWineVersion

        // Derived from the shortcut file name the callback will write; for example, the title
        // "A/B" gives the target "shortcut:A_B.desktop".
        val runtimeGameId = runtimeTargetGameId("shortcut:${shortcutFileTitle(gameTitle)}.desktop").value
        // Stored under extraData. The catalog keys are added only when a game id is present.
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
        // Any wrapper other than wined3d, compared without regard to case, becomes dxvk.
        val normalizedDxWrapper = if (isWined3d) "wined3d" else "dxvk"
        // Example: "WineD3D" gives wined3d with the fixed wined3d config. "dxvk" with a blank
        // dxvkVersion gives "version=2.4.1|version=2.14.1".
        val dxwrapperConfig = if (isWined3d) {
            "version=10.10|version=2.14.1"
        } else {
            val dxvkVersion = profile.dxvkVersion.ifBlank { "2.4.1" }
            "version=$dxvkVersion|version=2.14.1"
        }


        val config = JSONObject().apply {
            put("name", "$gameTitle - ${profile.name}")
            // Only a resolution containing "960x540" keeps that size; "1920x1080" or a blank value
            // gives 1280x720.
            put("screenSize", if (profile.resolution.contains("960x540")) "960x540" else "1280x720")
            put("envVars", "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=8192MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform")
            
            // Both CPU lists come from the container's fallback values.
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
            put("hudMode", com.caltania.widget.FrameRating.Mode.FULL.ordinal)
            put("startupSelection", 1.toByte())
            // Checked top to bottom without regard to case, so "Aggressive Performance" maps to
            // STABILITY. A preset matching none of the words gets INTERMEDIATE.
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

        // Returns before the container exists. The callback receives the container, or null.
        containerManager.createContainerAsync(config) { container ->
            createShortcutForContainer(
                activity,
                gameTitle,
                resolvedGameId,
                runtimeGameId,
                profile,
                normalizedDxWrapper,
                dxwrapperConfig,
                container,
            )
        }
    }

    /**
     * Directories never match, and the extension check ignores case, so Foo.EXE counts.
     */
    private fun isExeFile(file: java.io.File): Boolean =
        file.isFile && file.extension.equals("exe", ignoreCase = true)

    /**
     * Only forward and back slashes are replaced: "A/B\C" becomes "A_B_C".
     */
    private fun shortcutFileTitle(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    /**
     * Shows the toast first, then refreshes the library on the IO dispatcher so that the new
     * shortcut target can appear.
     */
    private fun showImportedToast(activity: WinNsActivity, gameTitle: String, profile: GameCenterContainerProfileUi) {
        Toast.makeText(
            activity,
            "已成功导入容器配置: $gameTitle - ${profile.name}",
            Toast.LENGTH_LONG,
        ).show()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            LibraryRefreshAction(activity)()
        }
    }

    /**
     * Passes the numeric id under "container_id".
     */
    private fun openContainerSettingsFromCard(activity: android.app.Activity, containerId: Int) {
        activity.startActivity(
            Intent(activity, CaltaniaContainerSettingsActivity::class.java)
                .putExtra("container_id", containerId),
        )
    }

    /**
     * A fresh session id makes the dismiss guard treat this as a new notice, and it replaces any
     * notice currently shown.
     */
    private fun reportLaunchFailure(activity: android.app.Activity, targetId: String, reason: String) {
        runtimeSessionNotice =
            RuntimeSessionNotice(
                sessionId = UUID.randomUUID().toString(),
                targetId = targetId,
                title = "无法启动游戏",
                message = reason,
                severity = RuntimeSessionNotice.Severity.ERROR,
            )
    }

    private fun openContainerSettingsFromMenu(activity: android.app.Activity, containerId: Int) {
        activity.startActivity(
            Intent(activity, CaltaniaContainerSettingsActivity::class.java)
                .putExtra("container_id", containerId),
        )
    }

    /**
     * Returns the launcher's result to the Membership route. A refresh request reloads membership
     * in lifecycleScope.
     */
    private fun executeMembershipExternal(url: String): Boolean {
        return AndroidAlipayPaymentLauncher.launchCheckout(
            activity = this,
            scope = lifecycleScope,
            membershipPort = backupServices.membership,
            checkoutUrl = url,
            onRefreshNeeded = { lifecycleScope.launch { loadCurrentMembership() } },
        )
    }

    /**
     * Returns false instead of throwing when building the intent or starting an activity for the
     * URL fails.
     */
    private fun startBrowsableRequest(
        activity: android.app.Activity,
        request: ExternalAuthorizationRequest,
    ): Boolean = runCatching {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(request.urlForLauncher()))
                .addCategory(Intent.CATEGORY_BROWSABLE),
        )
    }.isSuccess

    /**
     * Resets held continuous input before switching the probe on or off.
     */
    private fun applyControllerInput(active: Boolean) {
        continuousInputHandler.reset()
        controllerProbe.active = active
    }

    // The value is intentionally ignored.
    private fun ignoreControllerInput(active: Boolean) {
    }

    /**
     * Each resume refreshes devices, Home and the library, and restores any pending runtime
     * notice.
     */
    override fun onResume() {
        super.onResume()
        storageAttention.setForeground(true)
        AppUtils.hideSystemUI(this)
        restoreLatestRuntimeSessionNotice()
        // The GameDetail and Containers routes get a new value after any return, for example from
        // the container settings activity.
        resumeGeneration += 1
        controllerRegistry.refresh()
        homeViewModel.refresh()
        // Launched in lifecycleScope, while the Home refresh above is a plain call.
        lifecycleScope.launch { gameLibrary.refresh() }
    }

    /**
     * Overwrites the current notice with the restored one, or with null when nothing is restored.
     */
    private fun restoreLatestRuntimeSessionNotice() {
        runtimeSessionNotice =
            com.caltania.winns.runtime.session.restoreRuntimeSessionNotice(
                RestoreSessionResultPeek(runtimeEngine),
                SessionResultAcknowledger(runtimeEngine)::invoke,
            )
    }

    /**
     * Permission chain: storage first, then notifications, then proceed. Without storage, the
     * action is parked, and the storage callback continues the chain once access is granted.
     */
    internal fun runAfterArchiveTransferPermissions(proceed: () -> Unit) {
        if (!hasArchiveStoragePermissions()) {
            pendingArchiveStorageTransfer = proceed
            archiveStoragePermission.launch(ARCHIVE_STORAGE_PERMISSIONS)
            return
        }
        runAfterTransferNotificationPermission(proceed)
    }

    /**
     * Sets no pending action, so this only prompts; a grant then resumes eligible transfers.
     */
    internal fun requestArchiveStoragePermissionsIfNeeded() {
        if (!hasArchiveStoragePermissions()) {
            archiveStoragePermission.launch(ARCHIVE_STORAGE_PERMISSIONS)
        }
    }

    /**
     * Both permissions must be granted; either one alone gives false.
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
     * On API levels below 33, or when the permission is already granted, proceed runs at once.
     * Otherwise it waits for the notification callback, which runs it whatever the answer.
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

    /**
     * Hides the system bars again whenever the window regains focus, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            AppUtils.hideSystemUI(this)
        }
    }

    /**
     * Non-controller keys take the default path untouched. Controller keys that the probe consumes
     * stop here. Other controller keys are recorded on key down and passed on, replaced by the
     * adapter's remapped event when it returns one.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!controllerInput.isControllerKey(event)) return super.dispatchKeyEvent(event)
        if (controllerProbe.key(event)) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            lastControllerInput = KeyEvent.keyCodeToString(event.keyCode)
        }
        val remapped = controllerInput.remapForCompose(event)
        return super.dispatchKeyEvent(remapped ?: event)
    }

    // Turns a continuous stick/hat direction into a synthetic down/up key pair
    // carrying the device and source of the last controller motion.
    private fun onContinuousInput(direction: FocusDirection, repeated: Boolean) {
        lastControllerInput = direction.name
        val keyCode = direction.toAndroidKeyCode()
        val now = SystemClock.uptimeMillis()
        // Arguments in order: downTime, eventTime, action, keyCode, repeat, metaState, deviceId,
        // scanCode, flags, source. A repeat carries count 1 and a first step carries 0.
        val down = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_DOWN,
            keyCode,
            if (repeated) 1 else 0,
            0,
            lastMotionDeviceId,
            0,
            0,
            lastMotionSource,
        )
        // The release copies the press, timestamps included.
        val up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP)
        // Calling super sends the synthetic keys past this class's own dispatchKeyEvent controller
        // handling.
        val dispatch: () -> Unit = {
            super.dispatchKeyEvent(down)
            super.dispatchKeyEvent(up)
        }
        // invoke returns Unit, so the direct call runs only when no dispatcher has been set.
        dispatchControllerNavigation?.invoke(dispatch) ?: dispatch()
    }

    /**
     * Non-controller motion takes the default path. Controller motion that the probe does not take
     * is always consumed here and turned into directions.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!controllerInput.isControllerMotion(event)) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (controllerProbe.motion(event)) return true
        // Recorded before handling, so any synthetic keys produced from this event carry its
        // device and source.
        lastMotionDeviceId = event.deviceId
        lastMotionSource = event.source
        continuousInputHandler.handleMotion(event)
        return true
    }

    /**
     * Opens MainActivity on the given menu item.
     */
    internal fun legacyMainIntent(menuItemId: Int): Intent =
        Intent(this, MainActivity::class.java).putExtra("selected_menu_item_id", menuItemId)

    /**
     * Added and changed devices are both read again by id.
     */
    override fun onInputDeviceAdded(deviceId: Int) {
        controllerRegistry.refreshDevice(deviceId)
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        controllerRegistry.refreshDevice(deviceId)
    }

    /**
     * The probe and the continuous handler drop the device before the registry does.
     */
    override fun onInputDeviceRemoved(deviceId: Int) {
        controllerProbe.removed(deviceId)
        continuousInputHandler.onDeviceRemoved(deviceId)
        controllerRegistry.removeDevice(deviceId)
    }

    /**
     * Turns off the probe and clears held input before the activity pauses.
     */
    override fun onPause() {
        controllerProbe.active = false
        storageAttention.setForeground(false)
        continuousInputHandler.reset()
        super.onPause()
    }

    /**
     * Unregisters the listener added in onCreate.
     */
    override fun onDestroy() {
        continuousInputHandler.reset()
        inputManager.unregisterInputDeviceListener(this)
        super.onDestroy()
    }

    /**
     * Builds a JSON report from a runtime engine snapshot, printed with a two-space indent. It
     * holds one object per target, or an empty array when there are none, and the scope field
     * marks the report as local only.
     */
    internal fun buildDiagnosticReport(): String {
        val state = runtimeEngine.snapshot()
        return JSONObject().apply {
            put("schemaVersion", 2)
            put("scope", "LOCAL_ONLY_NOT_AUTOMATICALLY_UPLOADED")
            put("appVersion", "11.0")
            put("appBuild", 27)
            put("generatedAtEpochMillis", System.currentTimeMillis())
            put("applicationId", packageName)
            put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("sdk", Build.VERSION.SDK_INT))
            put("runtimeReady", state.ready)
            put("wineVersion", state.wineVersion)
            put("targets", JSONArray().apply {
                state.targets.forEach { target ->
                    put(JSONObject()
                        .put("id", target.id)
                        .put("kind", target.kind.name)
                        .put("title", target.title)
                        .put("screenSize", target.screenSize)
                        .put("graphicsDriver", target.graphicsDriver)
                        .put("dxWrapper", target.dxWrapper)
                        .put("box64Preset", target.box64Preset))
                }
            })
        }.toString(2)
    }

    companion object {
        /**
         * Both permissions are requested together and checked with all.
         */
        private val ARCHIVE_STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
    }
}
