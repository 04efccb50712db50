package com.caltania.winns.gamedetail

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import com.caltania.winns.runtime.session.messageForTarget
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameDetailScreen
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import dev.obnofen.feature.gamedetail.GameDetailUiState
import dev.obnofen.feature.gamedetail.GameLaunchTargetUi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Detail screen for one game: resolves the game from the library snapshot, loads its config, save
 * binding, container binding and catalog metadata, and turns each UI action into library, config
 * or backup calls.
 */
@Composable
fun WinNsGameDetailRoute(
    gameId: GameId,
    librarySnapshot: GameLibrarySnapshot,
    resumeGeneration: Int,
    gameLibrary: CaltaniaGameLibraryPort,
    containerConfigs: CaltaniaContainerConfigPort,
    shortcutConfigs: CaltaniaShortcutConfigPort,
    saveBindings: OssSaveShortcutBindingCoordinator,
    runtimeSessionNotice: RuntimeSessionNotice?,
    catalogServices: WinNsCatalogServices? = null,
    backupServices: WinNsBackupServices? = null,
    onBack: () -> Unit,
    onOpenContainerSettings: (String) -> Unit,
    onOpenAdvancedSettings: () -> Unit,
    onLaunchFailed: ((String, String) -> Unit)? = null
) {
    // Any snapshot other than Ready gives an empty list, so the game stays null until the library
    // is ready.
    val readyGames = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games.orEmpty()
    // Exact id first, then a game sharing the runtime target, then a title matching the id's suffix.
    val game =
        readyGames.firstOrNull { it.id == gameId }
            ?: run {
                // Second pass, only when the id maps to a runtime target: accepts a game whose
                // target, resolved id or title lines up with that target.
                val targetId = gameLibrary.targetId(gameId)
                if (targetId != null) {
                    (readyGames.firstOrNull { g ->
                        g.id == gameId ||
                                gameLibrary.targetId(g.id) == targetId ||
                                gameLibrary.gameIdForTarget(targetId) == g.id ||
                                targetId.contains(g.title) ||
                                g.title.contains(targetId.substringAfterLast(':').removeSuffix(".desktop"))
                    })
                } else {
                    null
                }
            }
                ?: readyGames.firstOrNull { g ->
                    val cleanGameId = gameId.value.removePrefix("winns.game.local.").removePrefix("winns.game.steam.")
                    g.title.replace(Regex("[^a-zA-Z0-9]"), "").equals(cleanGameId, ignoreCase = true)
                }
    // All screen state is keyed on gameId, so opening another game starts from fresh state instead
    // of carrying over dialogs or messages.
    var catalogEntry by remember(gameId) { mutableStateOf<CatalogGameEntry?>(null) }
    var config by remember(gameId) { mutableStateOf<String?>(null) }
    var configLoading by remember(gameId) { mutableStateOf(true) }
    var configSaving by remember(gameId) { mutableStateOf(false) }
    var optionsVisible by remember(gameId) { mutableStateOf(false) }
    var selectedField by remember(gameId) { mutableStateOf<String?>(null) }
    var operationMessage by remember(gameId) { mutableStateOf<String?>(null) }
    var operationError by remember(gameId) { mutableStateOf<String?>(null) }
    var runtimeOperationError by remember(gameId) { mutableStateOf<String?>(null) }
    var launchInFlight by remember(gameId) { mutableStateOf(false) }
    // Resume generation recorded when a launch was accepted; null means no launch is waiting for
    // the user to come back from the runtime.
    var launchDispatchedAtResumeGeneration by remember(gameId) { mutableStateOf<Int?>(null) }

    var saveBindingLoading by remember(gameId) { mutableStateOf(false) }
    var saveBindingSaving by remember(gameId) { mutableStateOf(false) }
    var saveBindingDialogVisible by remember(gameId) { mutableStateOf(false) }
    var currentSaveBindingId by remember(gameId) { mutableStateOf<String?>(null) }
    var saveBindingSelectedTitle by remember(gameId) { mutableStateOf<String?>(null) }
    var saveBindingResults by remember(gameId) { mutableStateOf<List<String>>(emptyList()) }

    var containerBindingLoading by remember(gameId) { mutableStateOf(false) }
    var containerBindingSaving by remember(gameId) { mutableStateOf(false) }
    var containerBindingDialogVisible by remember(gameId) { mutableStateOf(false) }
    var currentContainerLabel by remember(gameId) { mutableStateOf<String?>(null) }
    var containerBindingNotice by remember(gameId) { mutableStateOf<String?>(null) }
    var containerBindingResults by remember(gameId) { mutableStateOf<List<String>>(emptyList()) }

    var deleteDialogVisible by remember(gameId) { mutableStateOf(false) }
    var isDeleting by remember(gameId) { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val activeTargetId = gameLibrary.targetId(gameId)

    // Also keyed on resumeGeneration, so returning from the runtime reloads everything. Container
    // options load in a child coroutine alongside the others, while config and then save bindings
    // load one after the other. A restart of this effect cancels the child too.
    LaunchedEffect(gameId, game?.kind, resumeGeneration) {
        val activeGame = game ?: return@LaunchedEffect
        launch {
            loadContainerBindingOptions(
                game = activeGame,
                gameLibrary = gameLibrary,
                gameId = gameId,
                target = { containerBindingResults = it },
                loading = { containerBindingLoading = it },
                currentLabel = { currentContainerLabel = it },
                notice = { containerBindingNotice = it },
                operationError = { operationError = it },
            )
        }
        // Set before the load so the UI shows loading again on every reload, not only on the first
        // one.
        configLoading = true
        loadConfiguration(
            game = activeGame,
            shortcutConfigs = shortcutConfigs,
            gameId = gameId,
            gameLibrary = gameLibrary,
            containerConfigs = containerConfigs,
            config = { config = it },
            operationError = { operationError = it },
            configLoading = { configLoading = it },
        )
        loadSaveBindingOptions(
            game = activeGame,
            coordinator = saveBindings,
            gameId = gameId,
            target = { saveBindingResults = it },
            loading = { saveBindingLoading = it },
            currentCanonicalId = { currentSaveBindingId = it },
            selectedTitle = { saveBindingSelectedTitle = it },
            operationError = { operationError = it },
            forceRefresh = true,
        )
    }

    // Clears the launch message and the pending marker once the helper reports that the resume
    // generation has moved past the one recorded at dispatch.
    LaunchedEffect(resumeGeneration, launchDispatchedAtResumeGeneration) {
        val dispatchedGeneration = launchDispatchedAtResumeGeneration ?: return@LaunchedEffect
        if (hasReturnedFromDispatchedRuntime(
                dispatchedResumeGeneration = dispatchedGeneration,
                currentResumeGeneration = resumeGeneration,
            )
        ) {
            operationMessage = null
            launchDispatchedAtResumeGeneration = null
        }
    }

    // Keyed on sessionId so a new notice for the same target is shown again. A notice for this
    // game replaces any launch message and ends the wait for a return.
    LaunchedEffect(runtimeSessionNotice?.sessionId, activeTargetId) {
        runtimeSessionNotice.messageForTarget(activeTargetId)?.let { message ->
            operationMessage = null
            runtimeOperationError = message
            launchDispatchedAtResumeGeneration = null
        }
    }

    // Auxiliary targets are looked up by the requested id, then by the resolved game's id, then by
    // the id the runtime target maps back to. The first non-empty list wins, and none of its
    // entries is marked primary.
    val auxiliaryTargets = remember(gameId, game, librarySnapshot) {
        val targets = gameLibrary.auxiliaryTargets(gameId)
            .ifEmpty { game?.let { gameLibrary.auxiliaryTargets(it.id) }.orEmpty() }
        targets.ifEmpty {
            val targetId = gameLibrary.targetId(gameId)
            if (targetId != null) {
                val resolvedGameId = gameLibrary.gameIdForTarget(targetId)
                if (resolvedGameId != null) {
                    gameLibrary.auxiliaryTargets(resolvedGameId)
                } else {
                    emptyList()
                }
            } else {
                emptyList()
            }
        }.map {
            GameLaunchTargetUi(
                targetId = it.id,
                title = it.title,
                primary = false,
            )
        }
    }

    // Catalog lookup reruns whenever the resolved game object changes, not only the id. It does
    // nothing without a game or catalog services.
    LaunchedEffect(gameId, game) {
        if (game == null || catalogServices == null) {
            Log.d("WinNsGameDetail", "Early return: game=$game, catalogServices=$catalogServices")
            return@LaunchedEffect
        }
        val details = catalogServices
        val cleanTitle = HandheldGameFolderScanner.cleanBaseGameTitle(game.title)
        // Without a catalog identity, a local canonical id is built from the normalized cleaned
        // title.
        val canonicalIdForLookup =
            game.catalogIdentity?.canonicalGameId?.value
                ?: ("winns.game.local." + HandheldGameFolderScanner.normalizeForLookup(cleanTitle))

        Log.d(
            "WinNsGameDetail",
            "Start lookup: title=${game.title}, cleanTitle=$cleanTitle, canonicalId=$canonicalIdForLookup",
        )

        // Canonical id first, then the local catalog, then catalog page searches by title and franchise aliases.
        val entry =
            runCatching {
                details.getGameDetail(canonicalIdForLookup)
            }.onFailure { e ->
                Log.e("WinNsGameDetail", "getGameDetail by canonicalId failed", e)
            }.getOrNull()
                ?: run {
                    // A failure reading the catalog flow is treated as an empty catalog, so
                    // matching falls through to the page searches.
                    val catalogEntries = runCatching {
                        details.observeCatalogEntries().first()
                    }.getOrDefault(emptyList())
                    val resolved =
                        HandheldGameFolderScanner.matchCatalogEntry(cleanTitle, catalogEntries)
                            ?: HandheldGameFolderScanner.matchCatalogEntry(game.title, catalogEntries)
                            ?: runCatching {
                                // Franchise aliases whose key appears in either title are added as
                                // extra queries, after the cleaned title and the raw title.
                                val aliases = HandheldGameFolderScanner.GAME_FRANCHISE_ALIASES.entries
                                    .filter { (key, _) ->
                                        cleanTitle.contains(key, ignoreCase = true) ||
                                                game.title.contains(key, ignoreCase = true)
                                    }
                                    .flatMap { it.value }
                                (listOf(cleanTitle, game.title) + aliases).firstNotNullOfOrNull { query ->
                                    details.getCatalogPage(1, 5, null, query, null).entries.firstOrNull { pageEntry ->
                                        pageEntry.title.contains(query, ignoreCase = true) ||
                                                query.contains(pageEntry.title, ignoreCase = true)
                                    }
                                }
                            }.onFailure { e ->
                                Log.e("WinNsGameDetail", "getCatalogPage failed", e)
                            }.getOrNull()
                    Log.d("WinNsGameDetail", "Resolved page entry: $resolved")
                    // A matched page entry is enriched with full details when possible. If the
                    // detail fetch fails or returns null, the page entry is used as it is.
                    resolved?.let { pageEntry ->
                        runCatching {
                            details.getGameDetail(pageEntry.gameId)
                        }.onFailure { e ->
                            Log.e("WinNsGameDetail", "getGameDetail failed", e)
                        }.getOrNull() ?: pageEntry
                    }
                }

        Log.d(
            "WinNsGameDetail",
            "Final matched catalogEntry: $entry, summary=${entry?.summary?.take(20)}, shots=${entry?.screenshotUrls?.size}",
        )
        // A found entry is saved to the metadata store, and save failures are ignored. When
        // nothing is found, an entry shown earlier is kept. A placeholder is only built when none
        // exists yet.
        if (entry != null) {
            catalogEntry = entry
            runCatching { details.metadataStore.save(entry) }
        } else if (catalogEntry == null) {
            val coverUrl = game.coverUrl
            // The placeholder is created only if there is a cover to show. Its text fields are
            // left empty.
            if (!coverUrl.isNullOrBlank()) {
                catalogEntry = CatalogGameEntry(canonicalIdForLookup, game.title, "", null, null, "", game.coverUrl ?: "")
            }
        }
    }

    // Back closes the innermost layer first: the field editor, then the save binding dialog, then
    // the container dialog, then options. Only then does it leave the screen.
    BackHandler {
        when {
            selectedField != null -> selectedField = null
            saveBindingDialogVisible -> saveBindingDialogVisible = false
            containerBindingDialogVisible -> containerBindingDialogVisible = false
            optionsVisible -> optionsVisible = false
            else -> onBack()
        }
    }

    // A config or binding error takes precedence over a runtime error when both are set.
    GameDetailScreen(
        state = GameDetailUiState(
            game = game,
            isLibraryLoading = librarySnapshot is GameLibrarySnapshot.Loading,
            operationMessage = operationMessage,
            operationError = operationError ?: runtimeOperationError,
            launchInFlight = launchInFlight,
            configText = config,
            configLoading = configLoading,
            configSaving = configSaving,
            optionsVisible = optionsVisible,
            selectedField = selectedField,
            saveBindingLoading = saveBindingLoading,
            saveBindingSaving = saveBindingSaving,
            saveBindingDialogVisible = saveBindingDialogVisible,
            currentSaveBindingId = currentSaveBindingId,
            saveBindingSelectedTitle = saveBindingSelectedTitle,
            saveBindingResults = saveBindingResults,
            containerBindingLoading = containerBindingLoading,
            containerBindingSaving = containerBindingSaving,
            containerBindingDialogVisible = containerBindingDialogVisible,
            currentContainerLabel = currentContainerLabel,
            containerBindingNotice = containerBindingNotice,
            containerBindingResults = containerBindingResults,
            catalogEntry = catalogEntry,
            auxiliaryTargets = auxiliaryTargets,
            deleteDialogVisible = deleteDialogVisible,
            isDeleting = isDeleting,
        ),
        onAction = { action ->
            when (action) {
                GameDetailUiAction.BackClicked -> onBack()
                GameDetailUiAction.HelpClicked -> Unit
                is GameDetailUiAction.PlayClicked -> {
                    val activeGame = game
                    if (activeGame == null) {
                        operationMessage = null
                        runtimeOperationError = "${if (action.testArchitecture) "Architecture test" else "Launch"} could not be started. Refresh the library and try again."
                    } else if (!launchInFlight) {
                        scope.launch {
                            launchInFlight = true
                            operationMessage = null
                            operationError = null
                            runtimeOperationError = null
                            val targetPackage = action.targetPackage
                            val containerId = action.containerId
                            // Each launch id is paired with the resume generation seen by this
                            // composition at tap time. Later resumes are compared against that
                            // value.
                            val (launchId, generationBeforeLaunch) =
                                if (targetPackage != null) {
                                    gameLibrary.launchGameForTarget(
                                        gameId = activeGame.id,
                                        targetPackage = targetPackage,
                                    ) to resumeGeneration
                                } else if (containerId != null) {
                                    gameLibrary.launchGameOnContainer(
                                        gameId = activeGame.id,
                                        containerId = containerId,
                                        testArchitecture = action.testArchitecture,
                                    ) to resumeGeneration
                                } else {
                                    gameLibrary.targetId(activeGame.id)?.let { targetId ->
                                        gameLibrary.launchGameForTarget(
                                            gameId = activeGame.id,
                                            targetPackage = targetId,
                                        ) to resumeGeneration
                                    } ?: (gameLibrary.launchGame(activeGame.id) to resumeGeneration)
                                }
                            launchInFlight = false
                            // A launch counts as dispatched only if an id came back and the
                            // library accepts it as a launch target.
                            val acceptedLaunchTarget = launchId?.takeIf(gameLibrary::canAcceptLaunchTarget)
                            if (acceptedLaunchTarget == null) {
                                operationMessage = null
                                // The library's last dispatch error is preferred. An exception
                                // while reading it falls back to the generic "not installed" text.
                                runtimeOperationError =
                                    runDispatchErrorMessage(
                                        runCatching {
                                            gameLibrary.lastRunDispatchError()
                                        }.getOrNull(),
                                    ) ?: "${if (action.testArchitecture) "Architecture test" else "Launch"} could not be started. ${activeGame.title} files are not installed on this handheld yet. Refresh the library and reinstall the game folder."
                                launchDispatchedAtResumeGeneration = null
                                // The failure callback fires only for catalog-only games, which
                                // have no installed files to launch.
                                if (activeGame.kind == LibraryGameKind.CatalogOnly) {
                                    onLaunchFailed?.invoke(activeGame.id.value, activeGame.title)
                                }
                            } else {
                                operationMessage = null
                                runtimeOperationError = null
                                // Recording the generation lets the resume effect clear launch
                                // state once the user comes back.
                                launchDispatchedAtResumeGeneration = generationBeforeLaunch
                            }
                        }
                    }
                }
                GameDetailUiAction.DismissMessages -> {
                    operationMessage = null
                    operationError = null
                    runtimeOperationError = null
                }
                GameDetailUiAction.OptionsClicked -> {
                    optionsVisible = true
                    selectedField = null
                }
                GameDetailUiAction.OptionsClosed -> {
                    optionsVisible = false
                    selectedField = null
                }
                is GameDetailUiAction.ConfigSelected -> selectedField = action.field
                is GameDetailUiAction.ConfigSaved -> {
                    // return@GameDetailScreen only leaves this action handler; without a game, the
                    // save is skipped.
                    val activeGame = game ?: return@GameDetailScreen
                    scope.launch {
                        configSaving = true
                        operationError = null
                        operationMessage = null
                        runCatching {
                            // A desktop shortcut's settings file is written when the game has one;
                            // otherwise the library's own config store is used.
                            activeGame.shortcutSettingsPath
                                ?.let { shortcutPath ->
                                    shortcutConfigs.saveDesktopShortcutSetting(shortcutPath, action.field, action.value)
                                }
                                ?: gameLibrary.saveConfig(gameId, action.field, action.value)
                        }.onSuccess { saved ->
                            config = saved
                            // A saved value closes the field editor. A reset below leaves the
                            // editor open.
                            selectedField = null
                            operationMessage = "Applied."
                        }.onFailure { error ->
                            operationError = error.message ?: "Config could not be saved."
                        }
                        // runCatching catches every throwable, so the saving flag is always
                        // cleared after either outcome.
                        configSaving = false
                    }
                }
                is GameDetailUiAction.ConfigReset -> {
                    val activeGame = game ?: return@GameDetailScreen
                    scope.launch {
                        configSaving = true
                        operationError = null
                        operationMessage = null
                        runCatching {
                            activeGame.shortcutSettingsPath
                                ?.let { shortcutPath ->
                                    shortcutConfigs.saveDesktopShortcutSetting(shortcutPath, action.field, action.defaultValue)
                                }
                                ?: gameLibrary.saveConfig(gameId, action.field, action.defaultValue)
                        }.onSuccess { saved ->
                            config = saved
                            operationMessage = action.successMessage
                        }.onFailure { error ->
                            operationError = error.message ?: "Setting could not be reset."
                        }
                        configSaving = false
                    }
                }
                // The dialog opens before the options load so the loading state is visible inside
                // it.
                GameDetailUiAction.EditSaveBindingClicked -> {
                    val activeGame = game ?: return@GameDetailScreen
                    saveBindingDialogVisible = true
                    scope.launch {
                        loadSaveBindingOptions(
                            game = activeGame,
                            coordinator = saveBindings,
                            gameId = gameId,
                            target = { saveBindingResults = it },
                            loading = { saveBindingLoading = it },
                            currentCanonicalId = { currentSaveBindingId = it },
                            selectedTitle = { saveBindingSelectedTitle = it },
                            operationError = { operationError = it },
                            forceRefresh = true,
                        )
                    }
                }
                is GameDetailUiAction.SaveBindingQueryChanged -> {
                    val activeGame = game ?: return@GameDetailScreen
                    scope.launch {
                        loadSaveBindingOptions(
                            game = activeGame,
                            coordinator = saveBindings,
                            gameId = gameId,
                            target = { saveBindingResults = it },
                            loading = { saveBindingLoading = it },
                            currentCanonicalId = { currentSaveBindingId = it },
                            selectedTitle = { saveBindingSelectedTitle = it },
                            operationError = { operationError = it },
                            forceRefresh = true,
                        )
                    }
                }
                is GameDetailUiAction.SaveBindingOptionChosen -> {
                    val activeGame = game ?: return@GameDetailScreen
                    scope.launch {
                        saveBindingSaving = true
                        operationError = null
                        operationMessage = null
                        runCatching {
                            // Games without a shortcut settings path cannot hold a save binding.
                            // error() throws here, and the failure handler shows that message.
                            activeGame.shortcutSettingsPath?.let { settingsPath ->
                                saveBindings.saveShortcutSaveGameId(
                                    shortcutSettingsPath = settingsPath,
                                    canonicalGameId = action.canonicalId,
                                    canonicalTitle = action.title,
                                    gameId = gameId,
                                )
                            } ?: run {
                                error("This shortcut does not support save bindings.")
                            }
                        }.onSuccess {
                            saveBindingDialogVisible = false
                            // Config and binding options are reloaded after a successful binding
                            // so the screen reflects the new canonical id.
                            loadConfiguration(
                                game = activeGame,
                                shortcutConfigs = shortcutConfigs,
                                gameId = gameId,
                                gameLibrary = gameLibrary,
                                containerConfigs = containerConfigs,
                                config = { config = it },
                                operationError = { operationError = it },
                                configLoading = { configLoading = it },
                            )
                            loadSaveBindingOptions(
                                game = activeGame,
                                coordinator = saveBindings,
                                gameId = gameId,
                                target = { saveBindingResults = it },
                                loading = { saveBindingLoading = it },
                                currentCanonicalId = { currentSaveBindingId = it },
                                selectedTitle = { saveBindingSelectedTitle = it },
                                operationError = { operationError = it },
                                forceRefresh = true,
                            )
                        }.onFailure { error ->
                            operationError = error.message ?: "No supported savegame folder has been detected for this game."
                        }
                        saveBindingSaving = false
                    }
                }
                GameDetailUiAction.SaveBindingDialogDismissed -> saveBindingDialogVisible = false
                GameDetailUiAction.AssignContainerClicked -> {
                    val activeGame = game ?: return@GameDetailScreen
                    containerBindingDialogVisible = true
                    scope.launch {
                        loadContainerBindingOptions(
                            game = activeGame,
                            gameLibrary = gameLibrary,
                            gameId = gameId,
                            target = { containerBindingResults = it },
                            loading = { containerBindingLoading = it },
                            currentLabel = { currentContainerLabel = it },
                            notice = { containerBindingNotice = it },
                            operationError = { operationError = it },
                        )
                    }
                }
                GameDetailUiAction.RefreshContainerBindingsClicked -> {
                    val activeGame = game ?: return@GameDetailScreen
                    scope.launch {
                        loadContainerBindingOptions(
                            game = activeGame,
                            gameLibrary = gameLibrary,
                            gameId = gameId,
                            target = { containerBindingResults = it },
                            loading = { containerBindingLoading = it },
                            currentLabel = { currentContainerLabel = it },
                            notice = { containerBindingNotice = it },
                            operationError = { operationError = it },
                        )
                    }
                }
                is GameDetailUiAction.ContainerOptionChosen -> {
                    val activeGame = game ?: return@GameDetailScreen
                    // Without a shortcut settings path, the reason is shown in the dialog notice
                    // and nothing is saved.
                    if (activeGame.shortcutSettingsPath == null) {
                        containerBindingNotice = "This shortcut does not support per-game container bindings yet."
                    } else {
                        scope.launch {
                            containerBindingSaving = true
                            operationError = null
                            operationMessage = null
                            // assignPreferredContainer reports through its Result. Failures go to
                            // the dialog notice rather than the screen error.
                            gameLibrary.assignPreferredContainer(
                                gameId = gameId,
                                container = action.option.container,
                            ).onSuccess {
                                containerBindingDialogVisible = false
                                loadContainerBindingOptions(
                                    game = activeGame,
                                    gameLibrary = gameLibrary,
                                    gameId = gameId,
                                    target = { containerBindingResults = it },
                                    loading = { containerBindingLoading = it },
                                    currentLabel = { currentContainerLabel = it },
                                    notice = { containerBindingNotice = it },
                                    operationError = { operationError = it },
                                )
                            }.onFailure { error ->
                                containerBindingNotice = error.message ?: "Container could not be assigned."
                            }
                            containerBindingSaving = false
                        }
                    }
                }
                GameDetailUiAction.ContainerBindingDialogDismissed -> containerBindingDialogVisible = false
                GameDetailUiAction.TestContainerSettingsClicked -> onOpenContainerSettings(gameId.value)
                GameDetailUiAction.TestAdvancedSettingsClicked -> onOpenAdvancedSettings()
                GameDetailUiAction.DeleteClicked -> deleteDialogVisible = true
                // Dismissal is ignored while a delete runs, so the dialog stays up until the
                // outcome is known.
                GameDetailUiAction.DeleteDismissed -> if (!isDeleting) deleteDialogVisible = false
                GameDetailUiAction.DeleteConfirmed -> {
                    val activeGame = game
                    val services = backupServices
                    // Without backup services or a game, confirming delete does nothing.
                    if (activeGame != null && services != null) {
                        scope.launch {
                            isDeleting = true
                            operationError = null
                            operationMessage = null
                            runCatching {
                                // The game's Wine tree is removed along with it.
                                services.deleteInstalledGame.invoke(
                                    gameId = activeGame.id,
                                    deleteWineTree = true,
                                )
                            }.onSuccess {
                                deleteDialogVisible = false
                                isDeleting = false
                                // The screen is left after a successful delete because the game no
                                // longer exists.
                                onBack()
                            }.onFailure { error ->
                                isDeleting = false
                                operationError = error.message ?: "Game could not be deleted."
                            }
                        }
                    }
                }
            }
        },
    )
}
