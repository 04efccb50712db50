/*
 * Shows the detail screen for one game and routes every screen action to helper functions that do
 * the work. The game is resolved from a ready library snapshot. Its screen state lives in per-game
 * MutableState holders, which the route reads into a GameDetailUiState and hands, unwrapped, to
 * the helpers that write results back. Effects load the container bindings, configuration and save
 * bindings whenever the resume generation changes. Another effect resolves catalog metadata.
 * Launch markers and runtime session notices are turned into messages. Launch and delete set their
 * busy flags at once, before their coroutines start, so a repeated tap is ignored.
 */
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
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.isContainerCreationOnly
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi
import dev.obnofen.feature.gamedetail.GameDetailScreen
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import dev.obnofen.feature.gamedetail.GameDetailUiState
import dev.obnofen.feature.gamedetail.GameLaunchTargetUi
import dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Composable entry for one game id. resumeGeneration must grow each time the host resumes: it both
 * restarts the loading effect and tells whether a dispatched launch has come back. The port and
 * coordinator arguments are passed straight through to the helpers. The optional catalog and
 * backup services turn off metadata lookup and deletion when they are null.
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
    // Any snapshot other than Ready yields an empty list, so game is null. The per-game effects
    // below then return early, and the screen shows loading only for the Loading state.
    val readyGames = (librarySnapshot as? GameLibrarySnapshot.Ready)?.games.orEmpty()
    // Exact id first, then a game sharing the runtime target, then a title matching the id's suffix.
    val game =
        readyGames.firstOrNull { it.id == gameId }
            ?: run {
                // A null target id skips the target-based match and goes straight to the title
                // fallback.
                val targetId = gameLibrary.targetId(gameId)
                // Within this branch a candidate matches by id, by sharing the target, by being
                // the library's game for that target, or by its title containing the target's last
                // segment.
                if (targetId != null) {
                    (readyGames.firstOrNull { g ->
                        g.id == gameId ||
                                gameLibrary.targetId(g.id) == targetId ||
                                gameLibrary.gameIdForTarget(targetId) == g.id ||
                                g.title.contains(targetId.substringAfterLast(':').removeSuffix(".desktop"))
                    })
                } else {
                    null
                }
            }
                ?: readyGames.firstOrNull { g ->
                    val cleanGameId = gameId.value.removePrefix("winns.game.local.").removePrefix("winns.game.steam.")
                    // Punctuation and spaces are stripped before a case-insensitive compare. For
                    // example, id "winns.game.local.HollowKnight" becomes "HollowKnight", which
                    // matches the title "Hollow Knight" once it is stripped to "HollowKnight".
                    g.title.replace(Regex("[^a-zA-Z0-9]"), "").equals(cleanGameId, ignoreCase = true)
                }
    // All screen state is keyed on gameId, so opening another game starts from fresh state instead
    // of carrying over dialogs or messages. Each state is held as a MutableState so the route
    // helpers can write it directly.
    var catalogEntry by remember(gameId) { mutableStateOf<CatalogGameEntry?>(null) }
    // Each state is kept both as its holder, which is passed to the helpers, and as a delegated
    // variable for reads and writes inside this function.
    val configState = remember(gameId) { mutableStateOf<RuntimeConfigSnapshot?>(null) }
    var config by configState
    // Starts true, so the config section shows as loading until loadConfiguration clears it. If
    // the game never resolves, it stays true.
    val configLoadingState = remember(gameId) { mutableStateOf(true) }
    var configLoading by configLoadingState
    val configSavingState = remember(gameId) { mutableStateOf(false) }
    val optionsVisibleState = remember(gameId) { mutableStateOf(false) }
    var optionsVisible by optionsVisibleState
    val selectedFieldState = remember(gameId) { mutableStateOf<RuntimeConfigField?>(null) }
    var selectedField by selectedFieldState
    val operationMessageState = remember(gameId) { mutableStateOf<String?>(null) }
    var operationMessage by operationMessageState
    val operationErrorState = remember(gameId) { mutableStateOf<String?>(null) }
    var operationError by operationErrorState
    val runtimeOperationErrorState = remember(gameId) { mutableStateOf<String?>(null) }
    var runtimeOperationError by runtimeOperationErrorState
    val launchInFlightState = remember(gameId) { mutableStateOf(false) }
    var launchInFlight by launchInFlightState
    // Holds the resumeGeneration at which a launch was handed off. Null means no launch is waiting
    // for the user to come back.
    val launchDispatchedAtResumeGenerationState = remember(gameId) { mutableStateOf<Int?>(null) }
    var launchDispatchedAtResumeGeneration by launchDispatchedAtResumeGenerationState

    val saveBindingLoadingState = remember(gameId) { mutableStateOf(false) }
    val saveBindingSavingState = remember(gameId) { mutableStateOf(false) }
    val saveBindingDialogVisibleState = remember(gameId) { mutableStateOf(false) }
    var saveBindingDialogVisible by saveBindingDialogVisibleState
    val saveBindingCurrentCanonicalGameIdState = remember(gameId) { mutableStateOf<String?>(null) }
    val saveBindingCurrentTitleState = remember(gameId) { mutableStateOf<String?>(null) }
    val saveBindingOptionsState = remember(gameId) { mutableStateOf<List<SaveProfileBindingOptionUi>>(emptyList()) }

    val containerBindingLoadingState = remember(gameId) { mutableStateOf(false) }
    val containerBindingSavingState = remember(gameId) { mutableStateOf(false) }
    val containerBindingDialogVisibleState = remember(gameId) { mutableStateOf(false) }
    var containerBindingDialogVisible by containerBindingDialogVisibleState
    val currentContainerLabelState = remember(gameId) { mutableStateOf<String?>(null) }
    val containerBindingNoticeState = remember(gameId) { mutableStateOf<String?>(null) }
    val containerBindingOptionsState = remember(gameId) { mutableStateOf<List<GameContainerBindingOptionUi>>(emptyList()) }

    val deleteDialogVisibleState = remember(gameId) { mutableStateOf(false) }
    var deleteDialogVisible by deleteDialogVisibleState
    val isDeletingState = remember(gameId) { mutableStateOf(false) }
    var isDeleting by isDeletingState

    // Coroutines started from actions belong to this composition and are cancelled when the route
    // leaves it.
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition. It filters runtime notices and is handed to the main
    // launch.
    val activeTargetId = gameLibrary.targetId(gameId)

    // Because resumeGeneration is a key, the bindings, configuration and save options load again
    // each time the host resumes, for example after the game exits.
    LaunchedEffect(gameId, game?.kind, resumeGeneration) {
        // Nothing is loaded until the game resolves. Container bindings then load in a child
        // coroutine, in parallel with the configuration and save-binding loads, which run one
        // after the other.
        val activeGame = game ?: return@LaunchedEffect
        launch {
            loadContainerBindingsOnStart(
                activeGame, gameLibrary, gameId, containerBindingOptionsState, containerBindingLoadingState,
                currentContainerLabelState, containerBindingNoticeState, operationErrorState,
            )
        }
        // Set before each reload so the section shows loading again on a resume, not only on first
        // entry.
        configLoading = true
        loadConfiguration(
            activeGame, shortcutConfigs, gameId, gameLibrary, containerConfigs, configState, operationErrorState,
            configLoadingState,
        )
        loadSaveBindingOptionsOnStart(
            activeGame, saveBindings, gameId, saveBindingOptionsState, saveBindingLoadingState,
            saveBindingCurrentCanonicalGameIdState, saveBindingCurrentTitleState, operationErrorState,
        )
    }

    // Clears the launch progress message once the user comes back. Example: a launch dispatched at
    // generation 3 leaves the message in place while resumeGeneration is 3. A resume to 4 passes 4
    // > 3, so the message and the marker are cleared.
    LaunchedEffect(resumeGeneration, launchDispatchedAtResumeGeneration) {
        // With no pending launch there is nothing to clear.
        val dispatchedGeneration = launchDispatchedAtResumeGeneration ?: return@LaunchedEffect
        if (hasReturnedFromDispatchedRuntime(
                dispatchedAtResumeGeneration = dispatchedGeneration,
                currentResumeGeneration = resumeGeneration,
            )
        ) {
            operationMessage = null
            // Resetting the marker stops this effect from acting again on later resumes.
            launchDispatchedAtResumeGeneration = null
        }
    }

    // Keyed on the notice's session id, so each new session notice is handled once for the current
    // target. The extension is called on the nullable notice.
    LaunchedEffect(runtimeSessionNotice?.sessionId, activeTargetId) {
        runtimeSessionNotice.messageForTarget(activeTargetId)?.let { message ->
            operationMessage = null
            // Kept apart from operationError, which the screen state shows in preference to this
            // one.
            runtimeOperationError = message
            // Dropping the marker stops the resume effect from clearing anything after the failure
            // notice has been shown.
            launchDispatchedAtResumeGeneration = null
        }
    }

    // Auxiliary targets are looked up by the route id, then by the resolved game's id, then
    // through the game id the library maps to this id's target. The first non-empty list wins, and
    // an unresolved chain gives an empty list.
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
            // Every entry here is marked non-primary. The main launch has its own action.
            GameLaunchTargetUi(
                id = it.id,
                title = it.title,
                isPrimary = false,
            )
        }
    }

    // Resolves catalog metadata whenever the game changes. A null game or no catalog services
    // means no lookup at all.
    LaunchedEffect(gameId, game) {
        if (game == null || catalogServices == null) {
            Log.d("WinNsGameDetail", "Early return: game=$game, catalogServices=$catalogServices")
            return@LaunchedEffect
        }
        val details = catalogServices
        val cleanTitle = HandheldGameFolderScanner.cleanBaseGameTitle(game.title)
        // Without a catalog identity, a local id is built from the normalized clean title. The
        // same id is used for the fallback entry further down.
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
                // Either a null result or an exception moves on to the fallbacks. Cancellation is
                // rethrown, so leaving the screen still stops the effect.
                details.getGameDetail(canonicalIdForLookup)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Log.e("WinNsGameDetail", "getGameDetail by canonicalId failed", e)
            }.getOrNull()
                ?: run {
                    // Only the first emission of the catalog flow is read. A failure counts as an
                    // empty catalog.
                    val catalogEntries = runCatching {
                        details.observeCatalogEntries().first()
                    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                    // Local matching tries the cleaned title before the raw title. Only when both
                    // miss does it search catalog pages.
                    val resolved =
                        HandheldGameFolderScanner.matchCatalogEntry(cleanTitle, catalogEntries)
                            ?: HandheldGameFolderScanner.matchCatalogEntry(game.title, catalogEntries)
                            ?: runCatching {
                                // Aliases come from each franchise key found in either title. The
                                // queries are the clean title, the raw title, then those aliases.
                                // The first query whose five-entry first page has an entry whose
                                // title contains the query, or is contained in it, wins. For
                                // example, the query "Hades II" accepts an entry titled "Hades".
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
                                if (e is CancellationException) throw e
                                Log.e("WinNsGameDetail", "getCatalogPage failed", e)
                            }.getOrNull()
                    Log.d("WinNsGameDetail", "Resolved page entry: $resolved")
                    // A page entry is upgraded to its full detail. If that returns null or fails,
                    // the page entry itself is used.
                    resolved?.let { pageEntry ->
                        runCatching {
                            details.getGameDetail(pageEntry.gameId)
                        }.onFailure { e ->
                            if (e is CancellationException) throw e
                            Log.e("WinNsGameDetail", "getGameDetail failed", e)
                        }.getOrNull() ?: pageEntry
                    }
                }

        Log.d(
            "WinNsGameDetail",
            "Final matched catalogEntry: $entry, summary=${entry?.summary?.take(20)}, shots=${entry?.screenshotUrls?.size}",
        )
        // A found entry replaces the current one and is stored in the metadata store. A failed
        // save is ignored.
        if (entry != null) {
            catalogEntry = entry
            runCatching { details.metadataStore.save(entry) }
        } else if (catalogEntry == null) {
            // Only when nothing was found and no earlier entry exists. A blank cover URL leaves
            // catalogEntry null. Otherwise a minimal entry with empty text fields is built so the
            // cover can still be shown.
            val coverUrl = game.coverUrl
            if (!coverUrl.isNullOrBlank()) {
                catalogEntry = CatalogGameEntry(canonicalIdForLookup, game.title, "", "", "", "", game.coverUrl ?: "")
            }
        }
    }

    // Back closes the topmost open layer first; it leaves the screen only when none is open.
    BackHandler {
        // The helper receives the two binding dialog flags, the selected field and the options
        // flag. The delete dialog flag is not among them.
        handleBack(onBack, containerBindingDialogVisibleState, saveBindingDialogVisibleState, selectedFieldState, optionsVisibleState)
    }

    // The UI state is rebuilt from the current values on every recomposition. operationError takes
    // precedence over the runtime error when both are set.
    GameDetailScreen(
        state = GameDetailUiState(
            game = game,
            loading = librarySnapshot is GameLibrarySnapshot.Loading,
            operationMessage = operationMessage,
            operationError = operationError ?: runtimeOperationError,
            launching = launchInFlight,
            config = config,
            configLoading = configLoading,
            configSaving = configSavingState.value,
            optionsVisible = optionsVisible,
            selectedConfigField = selectedField,
            saveBindingLoading = saveBindingLoadingState.value,
            saveBindingSaving = saveBindingSavingState.value,
            saveBindingDialogVisible = saveBindingDialogVisible,
            saveBindingCurrentCanonicalGameId = saveBindingCurrentCanonicalGameIdState.value,
            saveBindingCurrentTitle = saveBindingCurrentTitleState.value,
            saveBindingOptions = saveBindingOptionsState.value,
            containerBindingLoading = containerBindingLoadingState.value,
            containerBindingSaving = containerBindingSavingState.value,
            containerBindingDialogVisible = containerBindingDialogVisible,
            currentContainerLabel = currentContainerLabelState.value,
            containerBindingNotice = containerBindingNoticeState.value,
            containerBindingOptions = containerBindingOptionsState.value,
            catalogEntry = catalogEntry,
            auxiliaryTargets = auxiliaryTargets,
            deleteDialogVisible = deleteDialogVisible,
            isDeleting = isDeleting,
        ),
        onAction = { action ->
            when (action) {
                GameDetailUiAction.Back -> onBack()
                // The in-flight flag is set on the UI thread before the coroutine starts, so a
                // second tap ignores the action. All three message slots are cleared so an earlier
                // result is not shown beside the new attempt. The helper gets the flag's holder so
                // it can reset it.
                GameDetailUiAction.Launch -> {
                    if (!launchInFlight) {
                        launchInFlight = true
                        operationMessage = null
                        operationError = null
                        runtimeOperationError = null
                        scope.launch {
                            // The resolved game's id is preferred over the route id. The current
                            // resumeGeneration is passed so the helper can record the dispatch
                            // marker used by the resume effect.
                            launchGameFromRoute(
                                gameLibrary, game?.id ?: gameId, resumeGeneration, activeTargetId, operationMessageState,
                                launchDispatchedAtResumeGenerationState, operationErrorState, onLaunchFailed, launchInFlightState,
                            )
                        }
                    }
                }
                is GameDetailUiAction.LaunchAuxiliaryTarget -> {
                    // Shares launchInFlight with the main launch, so only one launch of either
                    // kind can be pending at a time.
                    if (!launchInFlight) {
                        launchInFlight = true
                        operationMessage = null
                        operationError = null
                        runtimeOperationError = null
                        scope.launch {
                            launchAuxiliaryTargetFromRoute(
                                gameLibrary, action, resumeGeneration, onLaunchFailed, operationMessageState,
                                launchDispatchedAtResumeGenerationState, operationErrorState, launchInFlightState,
                            )
                        }
                    }
                }
                // The toggle is dropped when the game has not resolved.
                GameDetailUiAction.FavoriteToggled -> {
                    game?.let { activeGame ->
                        scope.launch { toggleFavoriteFromRoute(gameLibrary, activeGame.id, activeGame) }
                    }
                }
                // Opening the options always starts with no field expanded.
                GameDetailUiAction.OptionsRequested -> {
                    optionsVisible = true
                    selectedField = null
                }
                // Dismissing the options also hides the save-binding dialog.
                GameDetailUiAction.OptionsDismissed -> {
                    selectedField = null
                    saveBindingDialogVisible = false
                    optionsVisible = false
                }
                is GameDetailUiAction.ConfigFieldRequested -> {
                    // Fields that can only be set when a container is created are refused with a
                    // user-facing message, and nothing is saved. The value, text, option and
                    // parameter actions below all go through updateConfiguration, which differs
                    // only by mutation and by its final flag.
                    if (action.field.isContainerCreationOnly) {
                        selectedField = null
                        operationError = "运行架构和 Wine 版本只能在新建容器时选择"
                    } else {
                        // Tapping the field that is already open collapses it, because takeIf
                        // returns null for it.
                        selectedField = action.field.takeIf { it != selectedField }
                    }
                }
                is GameDetailUiAction.ConfigValueSelected -> updateConfiguration(
                    scope, selectedFieldState, operationErrorState, game, shortcutConfigs, gameId, gameLibrary,
                    configSavingState, containerConfigs, configState, operationMessageState,
                    RuntimeConfigMutation.SetValue(action.field, action.value), false,
                )
                is GameDetailUiAction.ConfigTextSubmitted -> updateConfiguration(
                    scope, selectedFieldState, operationErrorState, game, shortcutConfigs, gameId, gameLibrary,
                    configSavingState, containerConfigs, configState, operationMessageState,
                    RuntimeConfigMutation.SetValue(action.field, action.value), false,
                )
                is GameDetailUiAction.ConfigOptionToggled -> updateConfiguration(
                    scope, selectedFieldState, operationErrorState, game, shortcutConfigs, gameId, gameLibrary,
                    configSavingState, containerConfigs, configState, operationMessageState,
                    RuntimeConfigMutation.SetOption(action.field, action.optionValue, action.enabled), true,
                )
                is GameDetailUiAction.ConfigParameterValueSelected -> updateConfiguration(
                    scope, selectedFieldState, operationErrorState, game, shortcutConfigs, gameId, gameLibrary,
                    configSavingState, containerConfigs, configState, operationMessageState,
                    RuntimeConfigMutation.SetParameter(action.field, action.group, action.key, action.value), true,
                )
                // The options sheet closes first. The callback runs only when the library returns
                // a container id for this game.
                GameDetailUiAction.ContainerSettingsRequested -> {
                    optionsVisible = false
                    gameLibrary.containerId(gameId)?.let { onOpenContainerSettings(it.toString()) }
                }
                // Both requests lead to the same advanced settings callback.
                GameDetailUiAction.LegacyShortcutOptionsRequested -> onOpenAdvancedSettings()
                GameDetailUiAction.AdvancedSettingsRequested -> onOpenAdvancedSettings()
                // Clearing the field closes any open editor before the dialog opens.
                GameDetailUiAction.SaveBindingRequested -> {
                    // Returns from the onAction lambda, so without a resolved game the dialog
                    // stays closed.
                    val activeGame = game ?: return@GameDetailScreen
                    selectedField = null
                    saveBindingDialogVisible = true
                    // The options are reloaded every time the dialog opens, with the same loader
                    // the start effect uses.
                    scope.launch {
                        loadSaveBindingOptionsOnStart(
                            activeGame, saveBindings, gameId, saveBindingOptionsState, saveBindingLoadingState,
                            saveBindingCurrentCanonicalGameIdState, saveBindingCurrentTitleState, operationErrorState,
                        )
                    }
                }
                // Dismissal is ignored while a bind is saving, so the dialog stays up until the
                // save finishes.
                GameDetailUiAction.SaveBindingDismissed -> {
                    if (!saveBindingSavingState.value) {
                        saveBindingDialogVisible = false
                    }
                }
                is GameDetailUiAction.SaveBindingSelected -> {
                    // The helper receives the saving flag, the option states and the dialog flag,
                    // so it can refresh them and close the dialog itself.
                    scope.launch {
                        bindSaveShortcut(
                            saveBindings, gameId, action, gameLibrary, saveBindingSavingState, operationErrorState,
                            saveBindingCurrentCanonicalGameIdState, saveBindingCurrentTitleState, saveBindingOptionsState,
                            saveBindingDialogVisibleState, operationMessageState,
                        )
                    }
                }
                // Opening the container dialog collapses any open field.
                GameDetailUiAction.ContainerBindingRequested -> {
                    selectedField = null
                    containerBindingDialogVisible = true
                    scope.launch {
                        // Unlike the start effect, this passes game even when it is null.
                        loadContainerBindingsOnStart(
                            game, gameLibrary, gameId, containerBindingOptionsState, containerBindingLoadingState,
                            currentContainerLabelState, containerBindingNoticeState, operationErrorState,
                        )
                    }
                }
                // As with save bindings, the dialog cannot be dismissed while a switch is saving.
                GameDetailUiAction.ContainerBindingDismissed -> {
                    if (!containerBindingSavingState.value) {
                        containerBindingDialogVisible = false
                    }
                }
                is GameDetailUiAction.ContainerBindingSelected -> {
                    // Switching containers can change the backing configuration, so the loaded
                    // section is read again afterwards.
                    scope.launch {
                        // The configuration holders and the config loading flag are passed
                        // alongside the binding states so the helper can reload the configuration
                        // after the switch.
                        switchContainerBinding(
                            gameLibrary, gameId, action, containerBindingSavingState, containerBindingDialogVisibleState,
                            operationMessageState, operationErrorState, runtimeOperationErrorState, currentContainerLabelState,
                            containerBindingNoticeState, containerBindingOptionsState, configLoadingState, game,
                            shortcutConfigs, containerConfigs, configState,
                        )
                    }
                }
                GameDetailUiAction.DeleteRequested -> deleteDialogVisible = true
                // The dialog cannot be dismissed while a delete is running.
                GameDetailUiAction.DeleteDialogDismissed -> if (!isDeleting) deleteDialogVisible = false
                is GameDetailUiAction.ConfirmDelete -> {
                    // A local copy lets the null check smart-cast the services.
                    val services = backupServices
                    // Without backup services the delete is refused with a user-facing message,
                    // and the dialog and game are left as they are.
                    if (services == null) {
                        operationError = "云盘备份服务尚未就绪"
                    } else if (!isDeleting) {
                        // The flag is set before the coroutine starts, so a dismiss or a second
                        // confirmation in the same frame is already blocked. Messages are cleared so
                        // only the delete result is shown.
                        isDeleting = true
                        operationError = null
                        operationMessage = null
                        scope.launch {
                            // The helper receives onBack and the deleting and dialog holders, so
                            // it can leave the screen or reset those flags when it finishes.
                            confirmDeleteGame(
                                gameLibrary, game?.id ?: gameId, action, services, onBack, isDeletingState,
                                deleteDialogVisibleState, operationMessageState, operationErrorState,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * True only when a dispatch was recorded and the generation has since grown. For example, (null,
 * 5) gives false, (3, 3) gives false and (3, 4) gives true.
 */
fun hasReturnedFromDispatchedRuntime(dispatchedAtResumeGeneration: Int?, currentResumeGeneration: Int): Boolean =
    dispatchedAtResumeGeneration != null && currentResumeGeneration > dispatchedAtResumeGeneration
