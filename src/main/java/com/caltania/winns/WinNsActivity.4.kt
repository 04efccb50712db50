/*
 * Renders the activity's whole Compose UI as a small in-memory navigator. One remembered
 * destination value picks the page, and each section keeps its own return slot so Back goes to
 * wherever that section was opened from. Most open callbacks, whether passed to
 * homeViewModel.start, to renderHomeScreen or to the per-page screens, write the return slot first
 * and then switch the destination. The backup entry is tied to the account generation it was
 * opened under. After the page, overlays are drawn in order: the storage cleanup dialog only when
 * nothing else is in the way, then the runtime session notice, then the account dialog.
 */
package com.caltania.winns

import android.hardware.input.InputManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.caltania.winns.account.WinnsAccountDialog
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import com.caltania.winns.membership.AndroidUploadedGameDiscoveryPort
import com.caltania.winns.runtime.session.RuntimeSessionNoticeDialog
import com.caltania.winns.runtime.session.acknowledgeAndRestoreRuntimeSessionNotice
import dev.obnofen.core.designsystem.HandheldPageEntrance
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.feature.settings.StorageCleanupDialog
import kotlinx.coroutines.launch

/**
 * Hosts the Compose content and implements InputManager.InputDeviceListener so it can be
 * registered for controller add, remove and change callbacks.
 */
class WinNsActivity :
    AppCompatActivity(),
    InputManager.InputDeviceListener {
    /**
     * Must be assigned before onCreateContent runs, because the composable reads its devices flow
     * right away; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var controllerRegistry: AndroidControllerDeviceRegistry

    @Composable
    private fun onCreateContent(preferences: ProductPreferences) {
        var destination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        // The return slots default to Home, so Back from a section that was reached without its
        // slot being written lands on Home.
        var gameDetailReturnDestination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        var backupReturnDestination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        var membershipReturnDestination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        var backupEntry by remember { mutableStateOf<UploadedGameBackupEntry?>(null) }
        val accountGeneration = backupServices.membership.accountGeneration.collectAsStateWithLifecycle().value
        // Starts as null, so the first run of the effect below always stores the current
        // generation; backupEntry is already null at that point.
        var backupEntryAccountGeneration by remember { mutableStateOf<Long?>(null) }
        // A backup entry belongs to the account generation it was opened under.
        LaunchedEffect(accountGeneration) {
            // Example: an entry opened under generation 3, then a sign-in change that moves the
            // generation to 4, gives 3 != 4. The entry is dropped and 4 is stored, so no entry
            // survives across accounts.
            if (backupEntryAccountGeneration != accountGeneration) {
                backupEntry = null
                backupEntryAccountGeneration = accountGeneration
            }
        }
        // Built once for the life of this composition and not keyed on backupServices; the Backup
        // branch still asks it per generation whether it may be used.
        val uploadedDiscovery = remember { AndroidUploadedGameDiscoveryPort(backupServices) }
        var containersReturnDestination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        var capturesReturnDestination by remember { mutableStateOf<WinNsDestination>(WinNsDestination.Home) }
        var accountDialogVisible by remember { mutableStateOf(false) }
        // Shows GameLibrarySnapshot.Loading until the library flow first emits; the lookup maps
        // below treat that as having no games.
        val librarySnapshot = gameLibrary
            .observeLibrary()
            .collectAsStateWithLifecycle(GameLibrarySnapshot.Loading)
            .value
        val state = homeViewModel.state.collectAsStateWithLifecycle().value
        val storageDialog = storageAttention.dialog.collectAsStateWithLifecycle().value
        val controllerDevices = controllerRegistry.devices.collectAsStateWithLifecycle().value
        // Refreshes once for each storageAttention instance, not on every recomposition.
        LaunchedEffect(storageAttention) { storageAttention.refresh() }
        var isInitialHomeLaunch by remember { mutableStateOf(true) }
        LaunchedEffect(destination) {
            if (destination == WinNsDestination.Home) {
                if (isInitialHomeLaunch) {
                    isInitialHomeLaunch = false
                }
            }
        }
        // Starts the view model once for each homeViewModel instance. The lambdas write through
        // the remembered state objects, so each one reads destination when it fires, not when
        // start was called.
        LaunchedEffect(homeViewModel) {
            homeViewModel.start(
                onOpenGameDetail = { target ->
                    gameDetailReturnDestination = destination
                    destination = WinNsDestination.GameDetail(target)
                },
                onOpenBackup = {
                    backupEntry = null
                    backupReturnDestination = destination
                    destination = WinNsDestination.Backup
                },
                onOpenCaptures = {
                    capturesReturnDestination = destination
                    destination = WinNsDestination.Captures
                },
                onOpenContainers = {
                    containersReturnDestination = destination
                    destination = WinNsDestination.Containers
                },
                onOpenAccount = { accountDialogVisible = true },
            )
        }
        // Per-game lookups, rebuilt only when the library snapshot changes.
        val coverUrlsByGameId =
            remember(librarySnapshot) {
                // A non-Ready snapshot yields an empty map. If two games share an id, associate
                // keeps the one that comes later in the list.
                val games = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games
                games?.associate { it.id to it.coverUrl } ?: emptyMap()
            }
        val lastPlayedByGameId =
            remember(librarySnapshot) {
                val games = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games
                games?.associate { it.id to it.lastPlayedAtEpochMillis } ?: emptyMap()
            }

        // Keyed by destination, so each change of page plays the entrance for the new page.
        HandheldPageEntrance(destination) {
            // Copying into a val lets the GameDetail branch smart-cast, and it keeps targetId
            // fixed inside the lambdas even if destination later changes.
            when (val currentDestination = destination) {
                WinNsDestination.Home -> {
                    renderHomeScreen(
                        state,
                        preferences,
                        controllerDevices,
                        librarySnapshot,
                        this@WinNsActivity,
                        coverUrlsByGameId,
                        lastPlayedByGameId,
                        uploadedDiscovery,
                        accountGeneration,
                        { destination },
                        { destination = it },
                        { gameDetailReturnDestination = it },
                        backupEntryAccountGeneration,
                        { backupEntryAccountGeneration = it },
                        backupEntry,
                        { backupEntry = it },
                        backupReturnDestination,
                        { backupReturnDestination = it },
                        membershipReturnDestination,
                        { membershipReturnDestination = it },
                        { accountDialogVisible = true },
                        containersReturnDestination,
                        { containersReturnDestination = it },
                        capturesReturnDestination,
                        { capturesReturnDestination = it },
                    )
                }

                is WinNsDestination.GameDetail -> {
                    // target is null when the view model's library has no game whose id matches
                    // targetId. Resume is offered only when recovery allows config inputs and the
                    // resume action is not Unavailable.
                    GameScreen(
                        target =
                            state.library.firstOrNull {
                                it.id.value == currentDestination.targetId
                            },
                        launchingTargetId = state.launchingTargetId,
                        resumeAllowsPreviousSessionInputs =
                            state.resumeRecovery.allowsConfigInputs,
                        resumeActionAvailable =
                            state.resumeRecovery.allowsConfigInputs &&
                                state.resumeAction != ActiveSessionAction.Unavailable,
                        onBack = { destination = gameDetailReturnDestination },
                        onLaunch = {
                            lifecycleScope.launch { launchTarget(currentDestination.targetId) }
                        },
                        onResume = { lifecycleScope.launch { resumePreviousSession() } },
                        onOpenLibrary = { LibraryActivity.open(this@WinNsActivity) },
                        onOpenBackups = {
                            if (destination != WinNsDestination.Backup) {
                                // The guard stops Backup from being recorded as its own return
                                // target, which would leave Back on the same page.
                                backupReturnDestination = destination
                            }
                            destination = WinNsDestination.Backup
                        },
                        coverUrlsByGameId = coverUrlsByGameId,
                        resumeLaunchAvailability = state.resumeLaunchAvailability,
                    )
                }

                WinNsDestination.Library -> {
                    // Library has no page of its own here. It starts a separate activity and then
                    // rewrites destination through homeDestinationAfterExternalNavigation, with
                    // Home as the fallback.
                    LibraryActivity.open(this@WinNsActivity)
                    destination =
                        homeDestinationAfterExternalNavigation(
                            current = destination,
                            fallback = WinNsDestination.Home,
                        )
                }

                WinNsDestination.Download -> {
                    // Same pattern as Library: opens DownloadActivity and then moves destination
                    // off Download using the same Home fallback.
                    DownloadActivity.open(this@WinNsActivity)
                    destination =
                        homeDestinationAfterExternalNavigation(
                            current = destination,
                            fallback = WinNsDestination.Home,
                        )
                }

                WinNsDestination.Membership -> {
                    // The membership projection is rebuilt each time this branch recomposes, from
                    // the rollout policy and the shared services.
                    WinnsMembershipScreen(
                        services = backupServices,
                        projection =
                            projectMembershipProductionPage(
                                policy = membershipRolloutPolicy,
                                services = backupServices,
                            ),
                        onBack = {
                            destination = membershipReturnDestination
                        },
                    )
                }

                WinNsDestination.Backup -> {
                    // The gate receives the current generation. Uploaded games are passed to the
                    // screen only when discovery reports itself available for that generation;
                    // otherwise the screen gets null.
                    WinnsBackupGate(
                        accountGeneration = accountGeneration,
                        content = {
                            WinnsGameBackupScreen(
                                services = backupServices,
                                uploadedGames =
                                    if (uploadedDiscovery.availableForGeneration(accountGeneration)) {
                                        uploadedDiscovery
                                    } else {
                                        null
                                    },
                                onBack = {
                                    destination = backupReturnDestination
                                },
                            )
                        },
                    )
                }

                WinNsDestination.Captures -> {
                    // The captures screen is composed only as the content of the cloud media
                    // protection gate.
                    WinnsCloudMediaProtectionGate {
                        WinnsCapturesScreen(
                            services = backupServices,
                            onBack = {
                                destination = capturesReturnDestination
                            },
                        )
                    }
                }

                WinNsDestination.Settings -> {
                    // Opening membership from Settings records Settings as the return slot, so
                    // Back from membership goes back to Settings.
                    SettingsRoute(
                        initialPreferences = preferences,
                        state = state,
                        localeTag = activeLocaleTag,
                        onLocaleChanged = ::updateLocale,
                        onOpenMembership = {
                            membershipReturnDestination = destination
                            destination = WinNsDestination.Membership
                        },
                    )
                }

                WinNsDestination.Containers -> {
                    WinnsContainerManagementScreen(
                        onBack = {
                            destination = containersReturnDestination
                        },
                    )
                }
            }
        }

        // The storage dialog stays hidden while the account dialog, a runtime notice, the Settings
        // page or a launch in progress is present. Its state remains in storageAttention.dialog,
        // so it shows again once all of these clear.
        if (storageDialog != null &&
            !accountDialogVisible &&
            runtimeSessionNotice == null &&
            destination != WinNsDestination.Settings &&
            state.launchingTargetId == null
        ) {
            StorageCleanupDialog(
                state = storageDialog,
                onDismiss = storageAttention::dismiss,
                onConfirm = storageAttention::confirm,
                onCancel = storageAttention::cancel,
            )
        }
        // runtimeSessionNotice is a mutable property of the activity, not remembered local state;
        // it is read again inside the callbacks.
        runtimeSessionNotice?.let { notice ->
            RuntimeSessionNoticeDialog(
                notice = notice,
                onDismiss = {
                    if (runtimeSessionNotice?.sessionId == notice.sessionId) {
                        runtimeSessionNotice =
                            acknowledgeAndRestoreRuntimeSessionNotice(
                                notice,
                                runtimeEngine::acknowledgeRuntimeSessionNotice,
                                runtimeEngine::restoreRuntimeSessionDefaults,
                            )
                    }
                },
                onRestore =
                    if (notice.fallbackToBox64Available) {
                        {
                            // Read before the notice is replaced, so the relaunch still knows
                            // which target the old notice was for.
                            val targetId = notice.targetId
                            if (runtimeSessionNotice?.sessionId == notice.sessionId) {
                                runtimeSessionNotice =
                                    acknowledgeAndRestoreRuntimeSessionNotice(
                                        notice,
                                        runtimeEngine::acknowledgeRuntimeSessionNotice,
                                        runtimeEngine::restoreRuntimeSessionDefaults,
                                    )
                            }
                            // A blank target id clears the notice but skips the relaunch.
                            if (targetId.isNotBlank()) {
                                lifecycleScope.launch { launchTarget(targetId) }
                            }
                        }
                    } else {
                        null
                    },
            )
        }

        if (accountDialogVisible) {
            // Drawn last, so it sits above the other overlays. Opening membership closes the
            // dialog first, and the guard stops Membership from becoming its own return target.
            WinnsAccountDialog(
                services = backupServices,
                onDismiss = { accountDialogVisible = false },
                onOpenMembership = {
                    accountDialogVisible = false
                    if (destination != WinNsDestination.Membership) {
                        membershipReturnDestination = destination
                    }
                    destination = WinNsDestination.Membership
                },
            )
        }
    }

}
