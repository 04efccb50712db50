/*
 * Renders the detail screen for one game out of a library snapshot and turns each UI action into
 * either an inline state change or a suspend helper launched in the composition's coroutine scope.
 * Dialog, loading and message state lives in remembered Compose state, and the helpers get setter
 * lambdas to write it back. State remembered with canonicalGameId as key resets when another game
 * is shown, while unkeyed state carries over. Launch tracking pairs a local in-flight flag with
 * the resume generation recorded at dispatch, and effects clear the flag once the host reports a
 * newer generation or the model reports a last-played time. If the snapshot yields no detail
 * model, a not-found panel is composed and the function returns before the rest of the screen.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.isContainerCreationOnly
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Composes the whole game detail screen for canonicalGameId; resumeGeneration is compared with the
 * generation recorded at launch dispatch to decide when a launched runtime has returned.
 */
@Composable
fun WinNsGameDetailRoute(
    canonicalGameId: String,
    snapshot: GameLibrarySnapshot,
    resumeGeneration: Int,
    gameLibrary: CaltaniaGameLibraryPort,
    containerConfigs: CaltaniaContainerConfigPort,
    shortcutConfigs: CaltaniaShortcutConfigPort,
    saveBindings: OssSaveShortcutBindingCoordinator,
    notice: RuntimeSessionNotice,
    catalogServices: WinNsCatalogServices,
    backupServices: WinNsBackupServices,
    onBack: () -> Unit,
    onOpenContainerSettings: (Int) -> Unit,
    onOpenAdvancedSettings: () -> Unit,
    onLaunchFailed: (String, String) -> Unit,
) {
    // Coroutines started here belong to this composition, so a helper still running when the route
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Guards against starting a second launch while one is pending; the main launch and auxiliary
    // launches share this flag, so either one blocks the other. It is remembered without a key, so
    // it survives a change of canonicalGameId.
    var launchInFlight by remember { mutableStateOf(false) }
    var saveBindingSaving by remember { mutableStateOf(false) }
    var containerBindingDialogVisible by remember { mutableStateOf(false) }
    // Starts out loading so the container dialog shows a loading state until openContainerBinding
    // delivers real options.
    var containerBindingOptions by remember {
        mutableStateOf(ContainerShortcutUiState(loading = true))
    }
    var containerBindingLoading by remember { mutableStateOf(false) }
    var currentContainerLabel by remember { mutableStateOf<String?>(null) }
    var containerBindingNotice by remember { mutableStateOf<String?>(null) }
    var containerBindingSaving by remember { mutableStateOf(false) }
    var configLoading by remember { mutableStateOf(false) }
    var deleteDialogVisible by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    // Keyed on canonicalGameId, so messages and errors from one game are dropped when another game
    // is shown.
    var operationMessage by remember(canonicalGameId) { mutableStateOf<String?>(null) }
    var operationError by remember(canonicalGameId) { mutableStateOf<String?>(null) }
    var runtimeOperationError by remember(canonicalGameId) { mutableStateOf<String?>(null) }
    // Holds the resume generation seen when a launch was dispatched; null means no dispatched
    // launch is waiting for the user to come back.
    var launchDispatchedAtResumeGeneration by remember(canonicalGameId) { mutableStateOf<Int?>(null) }
    // May be null; the actions below use it through safe calls or pass it on as it is.
    val game = snapshot.findGame(canonicalGameId)
    // Computed once per composition and shared by the activity check, the update check and the
    // launch helper, so all three agree on the same target.
    val currentRuntimeTargetId = currentRuntimeTargetSystemId()
    // The launching state is true when the runtime notice shows activity for this game or the
    // local flag is set. The local operationError takes precedence over runtimeOperationError when
    // both are present.
    val detail = detailModel(
        snapshot = snapshot,
        canonicalGameId = canonicalGameId,
        launching = actionActivity(canonicalGameId, notice, currentRuntimeTargetId).isVisible || launchInFlight,
        message = operationMessage,
        error = operationError ?: runtimeOperationError,
        updateAvailable = notice.isRuntimeSessionUpdateAvailable(gameId = canonicalGameId, localTargetId = currentRuntimeTargetId),
    ) ?: run {
        // Reached when detailModel returns null for this id; the early return below skips every
        // effect and piece of state declared after this point.
        GameNotFoundPanel()
        return
    }
    // These options and save-binding values sit after the early return, so they exist only while a
    // detail model is present.
    var optionsVisible by remember(canonicalGameId) { mutableStateOf(false) }
    var selectedField by remember(canonicalGameId) {
        mutableStateOf<RuntimeConfigField?>(null)
    }
    var config by remember(canonicalGameId) { mutableStateOf<RuntimeConfigSectionModel?>(null) }
    var configSaving by remember(canonicalGameId) { mutableStateOf(false) }
    var saveBindingDialogVisible by remember(canonicalGameId) { mutableStateOf(false) }
    var saveBindingOptions by remember(canonicalGameId) { mutableStateOf(EmptySaveBindingState) }
    var saveBindingLoading by remember(canonicalGameId) { mutableStateOf(false) }
    var saveBindingCurrentCanonicalGameId by remember(canonicalGameId) { mutableStateOf<String?>(null) }
    var saveBindingCurrentTitle by remember(canonicalGameId) { mutableStateOf<String?>(null) }
    // Re-runs when the game, its last-played time or the notice visibility changes. Any non-null
    // last-played time clears the in-flight flag; a null playtime leaves it alone.
    LaunchedEffect(canonicalGameId, detail.playtime?.stableLastPlayedAtSeconds, notice.isVisible) {
        if (detail.playtime?.stableLastPlayedAtSeconds != null) {
            launchInFlight = false
        }
    }
    // Clears both the flag and the recorded generation once the host has resumed past the
    // generation recorded at dispatch, so a later launch starts from a clean state.
    LaunchedEffect(canonicalGameId, resumeGeneration, launchDispatchedAtResumeGeneration) {
        if (hasReturnedFromDispatchedRuntime(launchDispatchedAtResumeGeneration, resumeGeneration)) {
            launchInFlight = false
            launchDispatchedAtResumeGeneration = null
        }
    }
    // Loads configuration each time a field is selected. Clearing the selection (null) only turns
    // loading off and keeps the last loaded config. A change of key cancels the running load and
    // starts a new one.
    LaunchedEffect(canonicalGameId, selectedField) {
        if (selectedField == null) {
            configLoading = false
            return@LaunchedEffect
        }
        configLoading = true
        // Clears an earlier error so a stale message is not shown next to the new load.
        operationError = null
        // Captures the looked-up game at the moment the effect starts and passes it to the load.
        val activeGame = game
        // On failure config becomes null, so the section shows no configuration rather than data
        // from an earlier load.
        config = try {
            containerConfigs.loadGameConfiguration(activeGame)
        } catch (throwable: Throwable) {
            // Rethrows cancellation so a restart of the effect, or leaving the screen, is not
            // turned into an error message.
            if (throwable is CancellationException) throw throwable
            // The error is set only when the looked-up game has the route's id. A blank exception
            // message falls back to the fixed text.
            if (game?.id == canonicalGameId) {
                operationError = throwable.message?.takeIf(String::isNotBlank)
                    ?: "无法读取游戏配置"
            }
            null
        } finally {
            // Loading is cleared under the same id check as the error, whether the load succeeded
            // or failed.
            if (game?.id == canonicalGameId) {
                configLoading = false
            }
        }
    }

    // Applies a runtime configuration change to the shortcut or container backing this game.
    fun updateConfiguration(mutation: RuntimeConfigMutation, shortcutRequiresRestore: Boolean) {
        // Runs in the route scope. It passes the current saving flag and selected field as they
        // are at call time, and setters for every later write, so the helper can change saving,
        // config, error and message state.
        scope.launch {
            saveRuntimeConfiguration(
                game = game,
                shortcutConfigPort = shortcutConfigs,
                containerConfigPort = containerConfigs,
                canonicalGameId = canonicalGameId,
                libraryPort = gameLibrary,
                originalMutation = mutation,
                shortcutRequiresRestore = shortcutRequiresRestore,
                saving = configSaving,
                selectedFieldId = selectedField,
                setSaving = { configSaving = it },
                setConfiguration = { config = it },
                setError = { operationError = it },
                setOperationMessage = { operationMessage = it },
            )
        }
    }

    // Only the padding of the content slot is used; the second lambda parameter is ignored.
    GameDetailRoute(
        model = detail,
        content = { padding, _ ->
            DetailLayout(
                detail = detail,
                padding = padding,
                onAction = { action ->
                    when (action) {
                        // Only calls the host callback; no local state is touched.
                        GameDetailUiAction.Back -> onBack()
                        // The flag is set synchronously before the coroutine starts, so a second
                        // Launch in the same frame sees it and is dropped. Old messages and both
                        // error values are cleared first.
                        GameDetailUiAction.Launch -> {
                            if (!launchInFlight) {
                                launchInFlight = true
                                operationMessage = null
                                operationError = null
                                runtimeOperationError = null
                                scope.launch {
                                    // Gets a setter for the dispatch generation and one for the
                                    // in-flight flag, so the helper decides when the return
                                    // tracking starts and can reset the flag itself.
                                    launchGameAction(
                                        libraryPort = gameLibrary,
                                        canonicalGameId = canonicalGameId,
                                        resumeGeneration = resumeGeneration,
                                        currentRuntimeTargetId = currentRuntimeTargetId,
                                        setMessage = { operationMessage = it },
                                        setLaunchDispatchedAtResumeGeneration = {
                                            launchDispatchedAtResumeGeneration = it
                                        },
                                        setError = { operationError = it },
                                        onLaunchFailed = onLaunchFailed,
                                        setLaunchInFlight = { launchInFlight = it },
                                    )
                                }
                            }
                        }
                        is GameDetailUiAction.LaunchAuxiliaryTarget -> {
                            // Same guard and clearing as Launch, using the shared in-flight flag.
                            if (!launchInFlight) {
                                launchInFlight = true
                                operationMessage = null
                                operationError = null
                                runtimeOperationError = null
                                scope.launch {
                                    // Receives the whole action, so the helper reads the chosen
                                    // auxiliary target from it.
                                    launchAuxiliaryTarget(
                                        libraryPort = gameLibrary,
                                        action = action,
                                        resumeGeneration = resumeGeneration,
                                        onLaunchFailed = onLaunchFailed,
                                        setMessage = { operationMessage = it },
                                        setLaunchDispatchedAtResumeGeneration = {
                                            launchDispatchedAtResumeGeneration = it
                                        },
                                        setError = { operationError = it },
                                        setLaunchInFlight = { launchInFlight = it },
                                    )
                                }
                            }
                        }
                        // Has no effect when the game is missing from the snapshot.
                        GameDetailUiAction.FavoriteToggled -> {
                            game?.let { activeGame ->
                                scope.launch { toggleFavorite(gameLibrary, canonicalGameId, activeGame) }
                            }
                        }
                        // Opening the options clears any selected field, which makes the config
                        // effect turn its loading state off.
                        GameDetailUiAction.OptionsRequested -> {
                            optionsVisible = true
                            selectedField = null
                        }
                        // Closes the save-binding dialog along with the options, so no dialog
                        // stays open over a dismissed sheet.
                        GameDetailUiAction.OptionsDismissed -> {
                            selectedField = null
                            saveBindingDialogVisible = false
                            optionsVisible = false
                        }
                        is GameDetailUiAction.ConfigFieldRequested -> {
                            // Fields that can only be set when a container is created are refused
                            // with a fixed error text and leave no field selected.
                            if (isContainerCreationOnly(action.field)) {
                                selectedField = null
                                operationError = "运行架构和 Wine 版本只能在新建容器时选择"
                            } else {
                                // Selecting the field that is already selected clears it. For
                                // example, tapping field A twice gives A and then null.
                                selectedField =
                                    action.field.takeIf { it != selectedField }
                            }
                        }
                        is GameDetailUiAction.ConfigValueSelected -> updateConfiguration(
                            RuntimeConfigMutation.SetValue(
                                action.field,
                                action.value,
                            ),
                            false,
                        )
                        is GameDetailUiAction.ConfigTextSubmitted -> updateConfiguration(
                            RuntimeConfigMutation.SetValue(
                                action.field,
                                action.value,
                            ),
                            false,
                        )
                        is GameDetailUiAction.ConfigOptionToggled -> updateConfiguration(
                            RuntimeConfigMutation.SetOption(
                                action.field,
                                action.optionValue,
                                action.enabled,
                            ),
                            true,
                        )
                        is GameDetailUiAction.ConfigParameterValueSelected -> updateConfiguration(
                            RuntimeConfigMutation.SetParameter(
                                action.field,
                                action.group,
                                action.key,
                                action.value,
                            ),
                            true,
                        )
                        // Hides the options first. Container settings open only when the library
                        // returns a container id for this game; with null nothing else happens.
                        GameDetailUiAction.ContainerSettingsRequested -> {
                            optionsVisible = false
                            gameLibrary.containerId(canonicalGameId)?.let(onOpenContainerSettings)
                        }
                        // Both the legacy shortcut entry and the advanced entry lead to the same
                        // host callback.
                        GameDetailUiAction.LegacyShortcutOptionsRequested -> onOpenAdvancedSettings()
                        GameDetailUiAction.AdvancedSettingsRequested -> onOpenAdvancedSettings()
                        // The dialog is shown at once while the options load in the background;
                        // the helper reports the current binding id and title through setState.
                        GameDetailUiAction.SaveBindingRequested -> {
                            selectedField = null
                            saveBindingDialogVisible = true
                            scope.launch {
                                openSaveBinding(
                                    game = game,
                                    coordinator = saveBindings,
                                    canonicalGameId = canonicalGameId,
                                    setState = { state, currentId, currentTitle ->
                                        saveBindingOptions = state
                                        saveBindingCurrentCanonicalGameId = currentId
                                        saveBindingCurrentTitle = currentTitle
                                    },
                                    setLoading = { saveBindingLoading = it },
                                    setError = { operationError = it },
                                )
                            }
                        }
                        // Ignored while a save binding is being written, so the dialog cannot
                        // close in the middle of a save.
                        GameDetailUiAction.SaveBindingDismissed -> {
                            if (!saveBindingSaving) {
                                saveBindingDialogVisible = false
                            }
                        }
                        is GameDetailUiAction.SaveBindingSelected -> {
                            // The helper controls saving, dialog visibility and notices through
                            // setters, so it decides when the dialog closes after a selection.
                            scope.launch {
                                selectSaveBinding(
                                    coordinator = saveBindings,
                                    canonicalGameId = canonicalGameId,
                                    action = action,
                                    libraryPort = gameLibrary,
                                    setSaving = { saveBindingSaving = it },
                                    setError = { operationError = it },
                                    setState = { state, currentId, currentTitle ->
                                        saveBindingOptions = state
                                        saveBindingCurrentCanonicalGameId = currentId
                                        saveBindingCurrentTitle = currentTitle
                                    },
                                    setDialogVisible = { saveBindingDialogVisible = it },
                                    setNotice = { operationMessage = it },
                                )
                            }
                        }
                        // Same pattern as save binding: clear the field, show the dialog, then
                        // load options in the background.
                        GameDetailUiAction.ContainerBindingRequested -> {
                            selectedField = null
                            containerBindingDialogVisible = true
                            scope.launch {
                                openContainerBinding(
                                    canonicalGameId = canonicalGameId,
                                    libraryPort = gameLibrary,
                                    game = game,
                                    setLoading = { containerBindingLoading = it },
                                    setContainerLabel = { currentContainerLabel = it },
                                    setContainerNotice = { containerBindingNotice = it },
                                    setState = { containerBindingOptions = it },
                                    setError = { operationError = it },
                                )
                            }
                        }
                        // Ignored while a container binding is being saved.
                        GameDetailUiAction.ContainerBindingDismissed -> {
                            if (!containerBindingSaving) {
                                containerBindingDialogVisible = false
                            }
                        }
                        is GameDetailUiAction.ContainerBindingSelected -> {
                            // Besides the binding state, the helper gets the config ports, the
                            // loading setter and the config setter, so it can also update the
                            // configuration section. It also gets a separate setter for the
                            // runtime error slot.
                            scope.launch {
                                selectContainerBinding(
                                    canonicalGameId = canonicalGameId,
                                    action = action,
                                    libraryPort = gameLibrary,
                                    setSaving = { containerBindingSaving = it },
                                    setDialogVisible = { containerBindingDialogVisible = it },
                                    setMessage = { operationMessage = it },
                                    setError = { operationError = it },
                                    setRuntimeOperationError = { runtimeOperationError = it },
                                    setAdvancedContainerLabel = { currentContainerLabel = it },
                                    setContainerNotice = { containerBindingNotice = it },
                                    setContainerState = { containerBindingOptions = it },
                                    setConfigLoading = { configLoading = it },
                                    game = game,
                                    shortcutConfigPort = shortcutConfigs,
                                    containerConfigPort = containerConfigs,
                                    setConfiguration = { config = it },
                                )
                            }
                        }
                        // Only opens the dialog; nothing is deleted until the confirmation action
                        // arrives.
                        GameDetailUiAction.DeleteRequested -> deleteDialogVisible = true
                        // Ignored while a delete is running, so the dialog stays up until the
                        // helper reports back.
                        GameDetailUiAction.DeleteDialogDismissed -> {
                            if (!isDeleting) {
                                deleteDialogVisible = false
                            }
                        }
                        is GameDetailUiAction.ConfirmDelete -> {
                            // The flag guards against a second confirmation. Messages are cleared
                            // before the helper runs, and it gets onBack so it can leave the
                            // screen.
                            if (!isDeleting) {
                                isDeleting = true
                                operationError = null
                                operationMessage = null
                                scope.launch {
                                    confirmDelete(
                                        libraryPort = gameLibrary,
                                        canonicalGameId = canonicalGameId,
                                        confirmation = action,
                                        backupServices = backupServices,
                                        onBack = onBack,
                                        setDeleting = { isDeleting = it },
                                        setDeleteDialogVisible = { deleteDialogVisible = it },
                                        setMessage = { operationMessage = it },
                                        setError = { operationError = it },
                                    )
                                }
                            }
                        }
                    }
                },
            )
        }
    )
}

/**
 * True only when a dispatch generation was recorded and the current generation is strictly higher.
 * For example, dispatched 5 and current 5 gives false, dispatched 5 and current 6 gives true, and
 * null gives false.
 */
fun hasReturnedFromDispatchedRuntime(dispatchedAtResumeGeneration: Int?, currentResumeGeneration: Int): Boolean =
    dispatchedAtResumeGeneration != null && currentResumeGeneration > dispatchedAtResumeGeneration
