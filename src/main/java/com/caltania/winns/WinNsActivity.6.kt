package com.caltania.winns

import android.content.ActivityNotFoundException
import android.content.Intent
import android.hardware.input.InputManager
import android.provider.Settings
import android.view.InputDevice
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aijiku.winns.R
import com.caltania.MainActivity
import com.caltania.winns.captures.AndroidSupportReportPort
import com.caltania.winns.container.WinNsContainerManagementRoute
import com.caltania.winns.gamedetail.WinNsGameDetailRoute
import com.caltania.winns.home.WinNsHomeScreen
import com.caltania.winns.home.WinNsHomeUiState
import com.caltania.winns.input.WinNsInputProfilesActivity
import com.caltania.winns.membership.AndroidUploadedGameDiscoveryPort
import com.caltania.winns.ui.WinNsImportGameFlow
import dev.obnofen.core.domain.GameId
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.feature.backup.BackupEntryRequest
import dev.obnofen.feature.backup.BackupRoute
import dev.obnofen.feature.backup.CloudLibraryTab
import dev.obnofen.feature.backup.ExternalAuthorizationRequest
import dev.obnofen.feature.captures.CapturesRoute
import dev.obnofen.feature.controllers.ControllersRoute
import dev.obnofen.feature.gamecenter.GameCenterContainerProfileUi
import dev.obnofen.feature.gamecenter.GameCenterRoute
import dev.obnofen.feature.library.LibraryRoute
import dev.obnofen.feature.membership.MembershipRoute
import dev.obnofen.feature.settings.SettingsRoute
import java.util.UUID

/**
 * Implements InputManager.InputDeviceListener, and its destination content draws on the
 * controllerDevices list passed in.
 */
class WinNsActivity : AppCompatActivity(), InputManager.InputDeviceListener {

    /**
     * Renders the single screen chosen by destinationState. Each returnDestination state remembers
     * where back should lead from a screen reachable from several places, so every entry point has
     * to set it before changing destinationState.
     */
    @Composable
    private fun WinNsDestinationContent(
        state: WinNsHomeUiState,

        preferences: ProductPreferences,
        controllerDevices: List<InputDevice>,
        librarySnapshot: GameLibrarySnapshot,
        coverUrlsByGameId: Map<GameId, String>,
        lastPlayedByGameId: Map<GameId, Long>,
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
        // The subject is bound to a val so that the GameDetail branch can read destination.gameId
        // through a smart cast.
        when (val destination = destinationState.value) {
            // Each map lookup is wrapped in a function that is remembered per map instance, so a
            // new map yields a new lookup and an unchanged map keeps the same function.
            WinNsDestination.Home -> WinNsHomeScreen(
                state = state,

                preferences = preferences,
                connectedControllerCount = controllerDevices.size,
                librarySnapshot = librarySnapshot,
                gameLibrary = remember(gameLibrary) { gameLibrary::findRecord },
                removeGame = remember(gameLibrary) { gameLibrary::removeGame },
                coverUrlByGameId = remember(coverUrlsByGameId) {
                    { id: GameId -> coverUrlsByGameId[id] }
                },
                lastPlayedEpochMsByGameId = remember(lastPlayedByGameId) {
                    { id: GameId -> lastPlayedByGameId[id] }
                },
                callback = remember(homeViewModel) { homeViewModel::onEvent },
            )
            WinNsDestination.Library -> LibraryRoute(
                gameLibrary = gameLibrary,
                onOpenGame = remember {
                    { gameId ->
                        gameDetailReturnDestinationState.value = WinNsDestination.Library
                        // The return destination is stored before switching, so the GameDetail
                        // onBack reads Library rather than a value left by another entry point.
                        destinationState.value = WinNsDestination.GameDetail(gameId)
                    }
                },
                onOpenImport = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onOpenSettings = remember { { destinationState.value = WinNsDestination.Settings } },
                onOpenHome = remember { { destinationState.value = WinNsDestination.Home } },
            )
            WinNsDestination.ImportGame -> {
                // The catalog is collected only while this branch is composed and only while the
                // lifecycle is active, and it starts as an empty list until the first emission.
                val catalogEntries by catalogServices.observeCatalogEntries()
                    .collectAsStateWithLifecycle(emptyList())
                WinNsImportGameFlow(
                    entries = catalogEntries,
                    catalogRepository = catalogServices.repository,
                    gameLibrary = gameLibrary,
                    onOpenLibrary = remember { { destinationState.value = WinNsDestination.Library } },
                    onImported = remember { { destinationState.value = WinNsDestination.Library } },
                    onOpenCover = remember {
                        { gameId ->
                            gameDetailReturnDestinationState.value = WinNsDestination.Library
                            destinationState.value = WinNsDestination.GameDetail(gameId)
                        }
                    },
                    repository = catalogServices.repository,
                )
            }
            WinNsDestination.GameCenter -> GameCenterRoute(
                observeCatalogEntries = catalogServices.observeCatalogEntries,
                refreshCatalog = catalogServices.refreshCatalog,
                gameLibrary = gameLibrary,
                getCatalogPage = catalogServices.getCatalogPage,
                getGameDetail = catalogServices.getGameDetail,
                getCatalogCategories = catalogServices.getCatalogCategories,
                getRunProfiles = catalogServices.getRunProfiles,
                onOpenGameDetail = remember {
                    { gameId ->
                        gameDetailReturnDestinationState.value = WinNsDestination.GameCenter
                        // Game Center records itself as the return point, so back from the detail
                        // screen lands here instead of Library.
                        destinationState.value = WinNsDestination.GameDetail(gameId)
                    }
                },
                onOpenImport = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onOpenContainerProfile = remember {
                    { gameId: String, profile: GameCenterContainerProfileUi, profileName: String ->
                        launchGameCenterProfile(gameId, profile, profileName)
                    }
                },
                onOpenHome = remember { { destinationState.value = WinNsDestination.Home } },
                cloudStatus = uploadedDiscovery,
                accountGeneration = accountGeneration,
                onOpenAccount = remember(accountGeneration) {
                    { _ ->
                        if (backupEntryAccountGenerationState.value != accountGeneration) {
                            backupEntryState.value = null
                        }
                        backupReturnDestinationState.value = WinNsDestination.Library
                        destinationState.value = WinNsDestination.Backup
                    }
                },
                onOpenCloudLibrary = remember(accountGeneration) {
                    {
                        // Tagging the request with the current generation lets the Backup
                        // destination accept it only while that account is still the active one.
                        backupEntryAccountGenerationState.value = accountGeneration
                        // A fresh random requestId makes each tap a distinct request, even when
                        // the tab is the same as last time.
                        backupEntryState.value = BackupEntryRequest(
                            requestId = UUID.randomUUID().toString(),
                            tab = CloudLibraryTab.BAIDU_FILES,
                        )
                        backupReturnDestinationState.value = WinNsDestination.GameCenter
                        destinationState.value = WinNsDestination.Backup
                    }
                },
                onOpenMembership = remember {
                    {
                        // Membership can be reached from several screens, so each of them stores
                        // its own return destination before switching.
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
                onLaunchGame = remember { { action: Int -> launchSelectedGame(action) } },
                onCreateShortcut = remember {
                    {
                        // This opens MainActivity directly on its shortcuts menu item rather than
                        // handling shortcuts here.
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra("selected_menu_item_id", R.id.menu_item_shortcuts),
                        )
                    }
                },
                onOpenSaveState = remember {
                    { gameId: String, directory: String -> openSaveState(gameId, directory) }
                },
            )
            WinNsDestination.Settings -> SettingsRoute(
                preferences = productPreferences,
                storageInventory = storageInventory,
                buildLabel = productBuildLabel,
                onBack = remember { { destinationState.value = WinNsDestination.Home } },
                onOpenLegacyContainers = remember { { startActivity(legacyMainIntent(R.id.menu_item_containers)) } },
                onOpenLegacySettings = remember { { startActivity(legacyMainIntent(R.id.menu_item_settings)) } },
                onOpenContainerSettings = remember {
                    {
                        // Back from Containers returns to Settings because the return destination
                        // is written here first.
                        containersReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Containers
                    }
                },
                onOpenInputSettings = remember { { startActivity(Intent(this, WinNsInputProfilesActivity::class.java)) } },
                onOpenBackupSettings = remember {
                    {
                        // Opening Backup from Settings starts without an entry request, so no tab
                        // is preselected from an earlier visit.
                        backupEntryState.value = null
                        backupReturnDestinationState.value = WinNsDestination.Settings
                        destinationState.value = WinNsDestination.Backup
                        // The permission request comes after the destination switch, so Backup is
                        // already the shown screen while the request runs.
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
                onLaunchFailed = remember { { containerLaunchFailed(it) } },
            )
            WinNsDestination.Membership -> MembershipRoute(
                membership = backupServices.membership,
                onBack = remember {
                    {
                        // The return target is read when back is pressed, so it reflects the
                        // latest entry point even though the lambda is remembered without keys.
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
                    { request: ExternalAuthorizationRequest -> launchBackupAuthorization(request) }
                },
                onTransferCompleted = remember {
                    {
                        // The request is cleared before leaving so that reopening Backup later
                        // does not replay a finished entry.
                        backupEntryState.value = null
                        // Back goes to whichever destination was recorded when Backup was opened,
                        // and that value is read when the transfer completes, not at composition.
                        destinationState.value = backupReturnDestinationState.value
                    }
                },
                onOpenCloudLibrary = ::showBaiduFilesPage,
                onOpenImportFlow = remember { { destinationState.value = WinNsDestination.ImportGame } },
                onStartLocalImport = remember { { id -> startLocalImportFlow(id) } },
                // A pending request is only handed over while it belongs to the current account.
                entryRequest = backupEntryState.value?.takeIf {
                    // The comparison runs on every recomposition, so a request becomes invisible
                    // as soon as the account generation moves on, even if backupEntryState still
                    // holds it.
                    backupEntryAccountGenerationState.value == accountGeneration
                },
                accountGeneration = accountGeneration,
                onOpenMembership = remember {
                    {
                        membershipReturnDestinationState.value = WinNsDestination.Backup
                        destinationState.value = WinNsDestination.Membership
                    }
                },
            )
            WinNsDestination.Controllers -> ControllersRoute(
                connectedControllers = controllerDevices,
                lastInput = lastControllerInput,
                preferences = productPreferences,
                onBack = remember { { destinationState.value = WinNsDestination.Home } },
                probeSnapshot = controllerProbeSnapshot,
                onControllerEvent = remember { { enabled: Boolean -> handleControllerEvent(enabled) } },
                onOpenBluetooth = remember {
                    {
                        // Bluetooth settings may have no handling activity or may be blocked, so
                        // both failures show the same toast instead of crashing.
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
            // The AndroidSupportReportPort is created once while Captures stays composed and is
            // built again on each return to this destination.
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
}
