/*
 * Drives the backup screen by holding one BackupUiState flow and a buffered channel of one-shot
 * effects such as navigation, toasts, external authorization and game launch. onAction turns each
 * BackupUiAction into either a direct state change or a helper that sets an in-flight flag, runs
 * service work on ioDispatcher inside viewModelScope, reloads the overview and merges it through
 * commitOverview. Each overview load takes a number from overviewSequence, and staged or final
 * results from older loads are dropped. Baidu file deletes check a snapshot of the listing. A
 * polling loop rescans tasks and estimates transfer speed.
 */
package dev.obnofen.feature.backup

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.model.GameId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Elapsed time is the nanosecond difference clamped at 0 and then integer-divided into
 * milliseconds, so 2_500_000 ns logs as 2 and a negative difference logs as 0.
 */
internal fun logBackupLoadStage(stage: String, startedNanos: Long, outcome: String) {
    val elapsedMs = (System.nanoTime() - startedNanos).coerceAtLeast(0L) / 1_000_000L
    // runCatching keeps any failure of the Log call from reaching the caller, so a timing log can
    // never interrupt a load.
    runCatching { Log.i("WinNsBackupLoad", "stage=$stage outcome=$outcome elapsedMs=$elapsedMs") }
}

/**
 * Turns a connect requirement into the issue shown when Baidu authorization cannot start. READY
 * still needs a value to keep the when exhaustive, but beginBaiduAuthorization only calls this for
 * non-READY requirements.
 */
internal fun BaiduConnectRequirement.issue(): BackupIssue = when (this) {
    BaiduConnectRequirement.READY -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
}


/**
 * ioDispatcher defaults to Dispatchers.IO and can be swapped out, for example in tests. When tasks
 * is null, refreshTasksSilently returns at once, so neither task polling nor the Tasks section
 * gets silent rescans; only full overview loads fill the task list.
 */
class BackupViewModel internal constructor(
    private val overview: ReadBackupOverviewUseCase,
    internal val control: ControlBackupTaskUseCase,
    internal val services: BackupServices,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val tasks: TransferTaskRepository? = null,
) : ViewModel() {
    /**
     * Every write goes through update, so writes from several coroutines each apply to the latest
     * value and none is lost.
     */
    private val mutableState = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()
    /**
     * Channel.BUFFERED holds a default-sized backlog of effects. trySend returns without
     * suspending, and when the buffer is full its failed result is ignored. receiveAsFlow hands
     * each effect to only one collector.
     */
    private val effectChannel = Channel<BackupUiEffect>(Channel.BUFFERED)
    val effects: Flow<BackupUiEffect> = effectChannel.receiveAsFlow()
    /**
     * Guards pendingEntry, consumedEntryRequests and the account-generation switch, so that an
     * entry request and an account change cannot interleave halfway.
     */
    private val entryLock = Any()
    /**
     * Request ids already handled. mutableSetOf keeps insertion order, so first() is always the
     * oldest id, and openEntry evicts from the front.
     */
    private val consumedEntryRequests = mutableSetOf<Any>()
    /**
     * Incremented when each overview load starts and on an account change. A stage or snapshot
     * tagged with a smaller value belongs to a superseded load.
     */
    private val overviewSequence = AtomicLong()
    /**
     * Highest sequence that commitOverview has applied, so that an older snapshot cannot overwrite
     * a newer one.
     */
    private val lastCommittedSequence = AtomicLong()

    /**
     * Tasks that have already opened the container picker. Ids are only added, so each waiting
     * task prompts at most once for the life of this view model.
     */
    private val promptedTaskIds = mutableSetOf<TransferTaskId>()
    /**
     * Entry request that waits until the archive list holds its game exactly once.
     */
    private var pendingEntry: BackupEntryRequest? = null
    /**
     * Stays null until the first onAccountGenerationChanged. It is volatile because
     * matchesAccountGeneration reads it without taking entryLock.
     */
    @Volatile private var entryAccountGeneration: Long? = null
    /**
     * Set while a refresh, archive action, upload, save action, task control or Baidu delete runs.
     * Most of these paths return early or report an issue while it is set, so only one of them
     * runs at a time.
     */
    private var operationInFlight = false
    /**
     * Set by runAccountAction only. While it is set, login, logout, unlink and authorization
     * cancel are refused, and it is mirrored into the state for the UI.
     */
    private var accountOperationInFlight = false
    /**
     * Set during Baidu authorization begin, resume or cancel, so that only one of these runs at a
     * time.
     */
    private var authorizationOperationInFlight = false
    /**
     * Listing, directory and revision captured when a Baidu delete confirmation opened.
     * confirmBaiduUserFileDelete compares them with the current listing.
     */
    private var pendingBaiduDeleteSnapshot: BaiduDeleteSnapshot? = null
    /**
     * Set when a delete outcome is unknown. New deletes are refused with
     * BAIDU_FILE_DELETE_UNCERTAIN until a listing load succeeds and clears it.
     */
    private var baiduDeleteRequiresRefresh = false
    /**
     * Bumped by every listing request and every account change. A listing result or delete
     * snapshot that carries an older revision is treated as stale.
     */
    private var baiduUserFilesRevision = 0L
    private var baiduInstallJob: Job? = null
    /**
     * The single polling loop. checkAndStartPolling starts no second loop while this one is
     * active.
     */
    private var tasksPollingJob: Job? = null
    /**
     * Returns true when no generation has been recorded yet and otherwise compares for equality.
     * For example, null matches any value, stored 5 matches 5, and stored 5 does not match 6.
     */
    fun matchesAccountGeneration(generation: Long): Boolean =
        entryAccountGeneration?.let { it == generation } ?: true

    /**
     * The first call only records the generation. A later, different generation drops the pending
     * entry, invalidates in-flight loads and listings, resets the state and then reloads
     * everything for the new account.
     */
    fun onAccountGenerationChanged(generation: Long) {
        val shouldRefresh = synchronized(entryLock) {
            // Stored 3 with new 4 counts as changed. Stored null counts as unchanged, so the first
            // report never triggers a reset.
            val changed = entryAccountGeneration?.let { it != generation } ?: false
            entryAccountGeneration = generation
            if (!changed) return@synchronized false
            pendingEntry = null
            // Bumping the sequence here makes applyOverviewStage and commitOverview discard any
            // result from a load started under the old account.
            overviewSequence.incrementAndGet()
            // The revision bump makes any running listing return without applying its result, and
            // makes any open delete snapshot fail its revision check.
            baiduUserFilesRevision += 1L
            // Reset the state to defaults, keeping only the current navigation.
            mutableState.update {
                // The default BackupUiState holds no capabilities, archives or tasks, so the
                // refresh below sees no stale data and shows the loading spinner again.
                BackupUiState(
                    section = it.section,
                    cloudLibraryTab = it.cloudLibraryTab,
                )
            }
            true
        }
        if (shouldRefresh) {
            // Cleared outside the lock so that refresh() is not skipped because of an operation
            // started under the previous generation; that operation's finally block clears the
            // flag again later.
            operationInFlight = false
            refresh()
        }
    }

    /**
     * Duplicate request ids are ignored. The screen switches to the game archives section on the
     * requested tab. A game to select is kept pending only for the uploaded-games tab, and a
     * refresh runs only while it remains unresolved.
     */
    fun openEntry(request: BackupEntryRequest) {
        synchronized(entryLock) {
            // add returns false for an id that was seen before, so a redelivered request changes
            // nothing.
            if (!consumedEntryRequests.add(request.requestId)) return
            // Remember only the most recent 64 request ids.
            while (consumedEntryRequests.size > 64) {
                consumedEntryRequests.remove(consumedEntryRequests.first())
            }
            val targetLibrary = request.targetTab
            // Requests for other tabs, or without a gameId, only navigate and leave nothing
            // pending.
            pendingEntry = request.takeIf {
                targetLibrary == CloudLibraryTab.UPLOADED_GAMES && it.gameId != null
            }
            mutableState.update {
                it.copy(
                    section = BackupSection.GAME_ARCHIVES,
                    cloudLibraryTab = targetLibrary,
                    selectedArchiveGameId = null,
                    issue = null,
                )
            }
        }
        // Tries the already loaded archive list first. Without force, a request whose game is
        // missing stays pending for a later archives stage.
        resolvePendingEntry()
        // Read again under the lock because resolvePendingEntry may just have cleared it.
        // Refreshing only when still pending avoids a reload when the game was already shown.
        val shouldRefresh = synchronized(entryLock) { pendingEntry != null }
        if (shouldRefresh) {
            refresh()
        }
    }

    /**
     * Selects the pending game when the archive list holds it exactly once. Without force, a miss
     * leaves the request pending. With force, used after a full commit, the request ends with
     * ARCHIVE_ACTION_UNAVAILABLE. For example, two archives with the same gameId give matchCount
     * 2, so the request is not found.
     */
    private fun resolvePendingEntry(force: Boolean = false) {
        synchronized(entryLock) {
            val request = pendingEntry ?: return
            val gameId = request.gameId ?: return
            // Counts instead of searching, so that duplicate archives for one game never select an
            // ambiguous entry.
            val matchCount = state.value.archivedGames.count { it.gameId == gameId }
            val found = matchCount == 1
            if (!found && !force) return
            pendingEntry = null
            mutableState.update {
                // Counts again inside update, because the list may have changed between the read
                // above and this update.
                if (found && it.archivedGames.count { item -> item.gameId == gameId } == 1) {
                    it.copy(
                        selectedArchiveGameId = gameId,
                        issue = null,
                    )
                } else {
                    it.copy(
                        selectedArchiveGameId = null,
                        issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE,
                    )
                }
            }
        }
    }



    /**
     * Navigation first drops any pending entry. While a Baidu delete runs, every action is
     * dropped. Any other action closes an open delete confirmation. The action is then routed.
     */
    fun onAction(action: BackupUiAction) {
        // Navigation actions discard any entry request that is still pending.
        if (
            action == BackupUiAction.Back ||
            action is BackupUiAction.SelectSection ||
            action is BackupUiAction.SelectCloudLibraryTab ||
            action == BackupUiAction.CloseArchiveDetails
        ) {
            synchronized(entryLock) { pendingEntry = null }
        }
        // This also covers Back, so the user cannot leave or change the screen until the delete's
        // finally block clears the flag.
        if (state.value.deletingBaiduUserFile) {
            if (action is BackupUiAction.SubmitWinnsLogin) {
                // The login is ignored, but its credentials are still released.
                action.request.destroy()
            }
            return
        }
        // A delete confirmation is only valid for the screen it was opened on. Every action except
        // the four that handle the confirmation themselves discards it.
        if (
            state.value.pendingBaiduFileDelete != null &&
            action !is BackupUiAction.RequestDeleteBaiduUserFile &&
            action != BackupUiAction.ConfirmDeleteBaiduUserFile &&
            action != BackupUiAction.CancelDeleteBaiduUserFile &&
            action != BackupUiAction.Back
        ) {
            invalidateBaiduDeleteConfirmation()
        }
        when (action) {
            BackupUiAction.Refresh -> refresh()
            BackupUiAction.OpenMembership -> effectChannel.trySend(BackupUiEffect.OpenMembership)
            // Closes the topmost layer in a fixed order: Baidu delete confirmation, upload
            // decision, unlink confirmation, login dialog, restore picker, archive delete
            // confirmation, details, upload picker and then the save picker. Reordering the
            // branches changes which layer Back closes first.
            BackupUiAction.Back -> {
                if (mutableState.value.pendingBaiduFileDelete != null) {
                    invalidateBaiduDeleteConfirmation()
                } else if (mutableState.value.archiveUploadDecisionGameId != null) {
                    mutableState.update {
                        it.copy(
                            archiveUploadDecisionGameId = null,
                            archiveMovePreview = null,
                        )
                    }
                } else if (mutableState.value.baiduUnlinkConfirmationVisible) {
                    mutableState.update { it.copy(baiduUnlinkConfirmationVisible = false) }
                } else if (mutableState.value.loginDialogVisible) {
                    mutableState.update { it.copy(loginDialogVisible = false) }
                } else if (mutableState.value.restoreDestinationGameId != null) {
                    mutableState.update {
                        it.copy(
                            restoreDestinationGameId = null,
                            restoreDestinations = emptyList(),
                            issue = null,
                        )
                    }
                } else if (mutableState.value.deleteConfirmationGameId != null) {
                    mutableState.update { it.copy(deleteConfirmationGameId = null) }
                } else if (mutableState.value.selectedArchiveGameId != null) {
                    mutableState.update { it.copy(selectedArchiveGameId = null) }
                } else if (mutableState.value.archiveUploadPickerVisible) {
                    mutableState.update {
                        it.copy(
                            archiveUploadPickerVisible = false,
                            issue = null,
                        )
                    }
                } else if (mutableState.value.ossSavePickerMode != null) {
                    mutableState.update {
                        it.copy(
                            ossSavePickerMode = null,
                            issue = null,
                        )
                    }
                } else {
                    // Only when no layer is open does Back leave the screen, through a one-shot
                    // effect.
                    effectChannel.trySend(BackupUiEffect.NavigateBack)
                }
            }
            is BackupUiAction.SelectCloudLibraryTab -> {
                mutableState.update { it.copy(cloudLibraryTab = action.tab) }
            }
            is BackupUiAction.SelectSection -> {
                // Leaving a section closes its pickers and confirmations, so they cannot reappear
                // when the user returns to it.
                mutableState.update {
                    it.copy(
                        section = action.section,
                        selectedArchiveGameId = null,
                        deleteConfirmationGameId = null,
                        archiveUploadPickerVisible = false,
                        restoreDestinationGameId = null,
                        restoreDestinations = emptyList(),
                        ossSavePickerMode = null,
                    )
                }
                // Entering Tasks scans at once and starts polling. The loop then keeps running
                // while this section stays selected, even with no active task.
                if (action.section == BackupSection.TASKS) {
                    refreshTasksSilently()
                    checkAndStartPolling()
                }
            }
            is BackupUiAction.OpenArchiveDetails -> mutableState.update {
                // any is used here, so a duplicated game still opens details. resolvePendingEntry
                // and the delete path require a single match.
                if (it.archivedGames.any { game -> game.gameId == action.gameId }) {
                    it.copy(
                        selectedArchiveGameId = action.gameId,
                        deleteConfirmationGameId = null,
                    )
                } else {
                    it.copy(issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
                }
            }
            BackupUiAction.CloseArchiveDetails -> mutableState.update {
                it.copy(
                    selectedArchiveGameId = null,
                    deleteConfirmationGameId = null,
                )
            }
            BackupUiAction.OpenGameArchiveUploadPicker -> mutableState.update {
                val issue = it.gameArchiveUploadIssue()
                // If no upload issue applies and only an operation is running, the shown issue
                // falls back to EXECUTOR_UNAVAILABLE.
                if (issue != null || operationInFlight) {
                    it.copy(issue = issue ?: BackupIssue.EXECUTOR_UNAVAILABLE)
                } else {
                    it.copy(
                        selectedArchiveGameId = null,
                        deleteConfirmationGameId = null,
                        archiveUploadPickerVisible = true,
                        issue = null,
                    )
                }
            }
            // Also clears a half-made keep-or-move decision, so reopening the picker starts with
            // no game chosen.
            BackupUiAction.CloseGameArchiveUploadPicker -> mutableState.update {
                it.copy(
                    archiveUploadPickerVisible = false,
                    archiveUploadDecisionGameId = null,
                    archiveMovePreview = null,
                    issue = null,
                )
            }
            is BackupUiAction.SelectLocalGameForUpload -> {
                selectLocalGameForUpload(action.gameId)
            }
            BackupUiAction.CancelArchiveUploadDecision -> mutableState.update {
                it.copy(
                    archiveUploadDecisionGameId = null,
                    archiveMovePreview = null,
                )
            }
            BackupUiAction.ConfirmArchiveUploadKeep -> confirmArchiveUpload(move = false)
            BackupUiAction.ConfirmArchiveUploadMove -> confirmArchiveUpload(move = true)
            BackupUiAction.OpenOssSaveUploadPicker -> openOssSavePicker(OssSavePickerMode.UPLOAD)
            BackupUiAction.OpenOssSaveRestorePicker -> openOssSavePicker(OssSavePickerMode.RESTORE)
            BackupUiAction.CloseOssSavePicker -> mutableState.update {
                it.copy(
                    ossSavePickerMode = null,
                    issue = null,
                )
            }
            is BackupUiAction.UploadOssSave -> runOssSaveAction(action.gameId, restore = false)
            is BackupUiAction.RestoreOssSave -> runOssSaveAction(action.gameId, restore = true)
            is BackupUiAction.DownloadArchive -> requestArchiveDownload(action.gameId)
            BackupUiAction.CloseRestoreDestinationPicker -> mutableState.update {
                it.copy(
                    restoreDestinationGameId = null,
                    restoreDestinations = emptyList(),
                    issue = null,
                )
            }
            is BackupUiAction.DownloadArchiveTo -> runArchiveAction(
                gameId = action.gameId,
                delete = false,
                destinationSelectionId = action.destinationSelectionId,
            )
            is BackupUiAction.RequestDeleteArchive -> mutableState.update {
                val archive = it.archivedGames
                    .singleOrNull { current -> current.gameId == action.gameId }
                // Needs exactly one archive for the game, with canDelete set, and no running
                // operation. A missing or duplicated archive yields ARCHIVE_ACTION_UNAVAILABLE.
                if (archive?.canDelete == true && !operationInFlight) {
                    it.copy(
                        deleteConfirmationGameId = action.gameId,
                        issue = null,
                    )
                } else {
                    it.copy(issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
                }
            }
            BackupUiAction.CancelDeleteArchive -> mutableState.update {
                it.copy(deleteConfirmationGameId = null)
            }
            is BackupUiAction.ConfirmDeleteArchive -> {
                // Only the archive whose deletion was requested may be deleted.
                if (state.value.deleteConfirmationGameId == action.gameId) {
                    runArchiveAction(action.gameId, delete = true)
                } else {
                    mutableState.update {
                        it.copy(issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
                    }
                }
            }
            is BackupUiAction.ControlTask -> {
                // A second task control while any operation runs is dropped without an issue.
                if (operationInFlight) return
                // The task is looked up in the list the user saw. A missing or duplicated id shows
                // STALE_TASK instead of acting on the wrong record.
                val snapshot = state.value.tasks.singleOrNull { item ->
                    item.task.taskId == action.taskId
                } ?: run {
                    mutableState.update {
                        it.copy(issue = BackupIssue.STALE_TASK)
                    }
                    return
                }
                operationInFlight = true
                // Marks the task as busy until the refreshed overview has been committed.
                mutableState.update {
                    it.copy(
                        issue = null,
                        controllingTask = action.taskId,
                    )
                }
                // The control call runs on ioDispatcher and then the overview is reloaded. The
                // finally block releases the operation and the busy marker even if the result is
                // dropped or the coroutine is cancelled.
                viewModelScope.launch {
                    try {
                        val result = withContext(ioDispatcher) {
                            controlTaskResult(snapshot, action)
                        }
                        val fresh = readSequencedOverview()
                        // Keeps only the section from the current state, and commitOverview also
                        // restores the library tab. A Rejected result's issue takes precedence
                        // over the overview's own issue.
                        commitOverview(fresh) { overview, current ->
                            overview.copy(
                                section = current.section,
                                issue = (result as? BackupTaskControlResult.Rejected)?.issue
                                    ?: overview.issue,
                            )
                        }
                    } finally {
                        operationInFlight = false
                        mutableState.update { it.copy(controllingTask = null) }
                    }
                }
            }
            BackupUiAction.ConnectBaidu -> beginBaiduAuthorization()
            BackupUiAction.ResumeBaiduAuthorization -> resumeBaiduAuthorization()
            BackupUiAction.CancelBaiduAuthorization -> cancelBaiduAuthorization()
            BackupUiAction.AuthorizationBrowserLaunchFailed ->
                cancelBaiduAuthorization(browserLaunchFailed = true)
            // Dropped while any account, archive or authorization work runs. Opening login closes
            // the unlink confirmation, so only one account dialog shows at a time.
            BackupUiAction.RequestWinnsLogin -> mutableState.update {
                if (accountOperationInFlight || operationInFlight || authorizationOperationInFlight) {
                    it
                } else {
                    it.copy(
                        issue = null,
                        loginDialogVisible = true,
                        baiduUnlinkConfirmationVisible = false,
                    )
                }
            }
            // The login dialog cannot be dismissed while a login or logout is running, so its
            // result has a dialog to report into.
            BackupUiAction.DismissWinnsLogin -> mutableState.update {
                if (accountOperationInFlight) {
                    it
                } else {
                    it.copy(loginDialogVisible = false)
                }
            }
            is BackupUiAction.SubmitWinnsLogin -> loginWinns(action.request)
            BackupUiAction.LogoutWinns -> runAccountAction {
                services.logoutWinns()
            }
            BackupUiAction.RequestBaiduUnlink -> mutableState.update {
                // The unlink confirmation opens only while the Baidu account is reported CONNECTED
                // and no account work runs.
                if (accountOperationInFlight || it.capabilities?.baidu?.account != BackupAccountState.CONNECTED) {
                    it
                } else {
                    it.copy(
                        issue = null,
                        loginDialogVisible = false,
                        baiduUnlinkConfirmationVisible = true,
                    )
                }
            }
            BackupUiAction.CancelBaiduUnlink -> mutableState.update {
                if (accountOperationInFlight) {
                    it
                } else {
                    it.copy(baiduUnlinkConfirmationVisible = false)
                }
            }
            // clearUnlinkConfirmation closes the confirmation whatever the result, and the outcome
            // is shown through the issue.
            BackupUiAction.ConfirmBaiduUnlink -> runAccountAction(clearUnlinkConfirmation = true) {
                services.unlinkBaiduAccount()
            }
            BackupUiAction.OpenImportGame -> {
                // Nothing to do.
            }
            is BackupUiAction.RequestDeleteBaiduUserFile -> {
                requestBaiduDeleteConfirmation(action.file)
            }
            BackupUiAction.CancelDeleteBaiduUserFile -> invalidateBaiduDeleteConfirmation()
            BackupUiAction.ConfirmDeleteBaiduUserFile -> confirmBaiduUserFileDelete()
            BackupUiAction.RefreshBaiduUserFiles -> { refreshBaiduUserFiles() }
            is BackupUiAction.NavigateBaiduUserDirectory -> {
                refreshBaiduUserFiles(directory = action.relativeDirectory)
            }
            BackupUiAction.NavigateBaiduUserDirectoryUp -> {
                // For example, "games/a/b/" trims to "games/a/b" and has parent "games/a". A
                // top-level "games" has no slash, so its parent is the root "".
                val current = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                val parent = if (current.contains('/')) current.substringBeforeLast('/') else ""
                refreshBaiduUserFiles(directory = parent)
            }
            is BackupUiAction.SelectBaiduUserFile -> {
                // Selecting the same fileId again toggles the selection off. A null file clears
                // any selection, because a selected item's fileId never equals null.
                mutableState.update {
                    it.copy(
                        selectedBaiduUserFile = if (it.selectedBaiduUserFile?.fileId == action.file?.fileId) null else action.file
                    )
                }
            }
            is BackupUiAction.OpenContainerPickerForDownload -> {
                // The picker opens only after the container list has been read on ioDispatcher,
                // and the title is deduced from the file.
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { readAvailableContainersForDownloadPicker() }
                    mutableState.update {
                        it.copy(
                            containerPickerVisible = true,
                            containerPickerPendingFile = action.file,
                            containerPickerGameTitle = action.file.getDeducedGameTitle(),
                            containerPickerPendingCurrentDir = false,
                            containerPickerPendingTaskId = null,
                            availableContainers = containers,
                        )
                    }
                }
            }
            is BackupUiAction.OpenContainerPickerForTask -> {
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { readAvailableContainersForTaskPicker() }
                    mutableState.update {
                        it.copy(
                            containerPickerVisible = true,
                            containerPickerPendingFile = null,
                            containerPickerGameTitle = action.gameTitle,
                            containerPickerPendingCurrentDir = false,
                            containerPickerPendingTaskId = action.taskId,
                            availableContainers = containers,
                        )
                    }
                }
            }
            BackupUiAction.OpenContainerPickerForCurrentDirectory -> {
                // At the root the trimmed directory is blank, so the title falls back to a fixed
                // label and ConfirmContainerSelection enqueues nothing.
                val curDir = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                val folderName = curDir.substringAfterLast('/')
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { readAvailableContainersForCurrentDirectoryPicker() }
                    mutableState.update {
                        it.copy(
                            containerPickerVisible = true,
                            containerPickerPendingFile = null,
                            containerPickerGameTitle = folderName.ifBlank { "当前目录" },
                            containerPickerPendingCurrentDir = true,
                            containerPickerPendingTaskId = null,
                            availableContainers = containers,
                        )
                    }
                }
            }
            BackupUiAction.CloseContainerPicker -> {
                mutableState.update {
                    it.copy(
                        containerPickerVisible = false,
                        containerPickerPendingFile = null,
                        containerPickerPendingCurrentDir = false,
                        containerPickerPendingTaskId = null,
                    )
                }
            }
            is BackupUiAction.ConfirmContainerSelection -> {
                // The pending target is captured before the update below clears it. After that, a
                // file takes precedence over the current directory, which takes precedence over a
                // waiting task.
                val file = state.value.containerPickerPendingFile
                val isCurrentDir = state.value.containerPickerPendingCurrentDir
                val taskId = state.value.containerPickerPendingTaskId
                mutableState.update {
                    it.copy(
                        containerPickerVisible = false,
                        containerPickerPendingFile = null,
                        containerPickerPendingCurrentDir = false,
                        containerPickerPendingTaskId = null,
                    )
                }
                if (file != null) {
                    downloadAndInstallBaiduUserFile(
                        file, action.containerId, action.customGameId, action.customGameTitle,
                    )
                } else if (isCurrentDir) {
                    val curDir = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                    // A blank directory means the root, which is never enqueued as a download.
                    if (curDir.isNotBlank()) {
                        val folderName = curDir.substringAfterLast('/')
                        // A directory item is built for the current folder. Its id is the path's
                        // hashCode widened to Long, its size is 0 and its time is now.
                        val dirItem = BaiduUserFileItem(
                            fileId = curDir.hashCode().toLong(),
                            relativePath = curDir,
                            fileName = folderName,
                            sizeBytes = 0,
                            isDirectory = true,
                            serverModifiedEpochMillis = System.currentTimeMillis(),
                        )
                        downloadAndInstallBaiduUserFile(
                            dirItem, action.containerId, action.customGameId, action.customGameTitle,
                        )
                    }
                } else if (taskId != null) {
                    installDownloadedTask(taskId, action.containerId)
                }
            }
            BackupUiAction.CancelBaiduUserFileInstall -> cancelBaiduUserFileInstall()
            is BackupUiAction.LaunchGame -> {
                effectChannel.trySend(
                    BackupUiEffect.LaunchGame(action.gameId),
                )
            }
            is BackupUiAction.SelectTasksFilter -> mutableState.update {
                it.copy(tasksFilter = action.filter)
            }
            is BackupUiAction.SelectTaskDirection -> mutableState.update {
                it.copy(taskDirection = action.direction)
            }
            is BackupUiAction.DeleteTask -> {
                // The row is removed from the state before the repository deletion runs on
                // ioDispatcher, so it disappears at once.
                mutableState.update {
                    it.copy(tasks = it.tasks.filterNot { task -> task.task.taskId == action.taskId })
                }
                viewModelScope.launch {
                    withContext(ioDispatcher) { DeleteTaskAction(this@BackupViewModel, action)() }
                }
            }
            BackupUiAction.ClearCompletedTasks -> {
                // Only Succeeded, Cancelled and FailedActionRequired tasks count as finished.
                // Queued, active and waiting tasks stay. Nothing is launched when none match.
                val terminalTasks = state.value.tasks.filter { it.task.state is TransferTaskState.Succeeded || it.task.state is TransferTaskState.Cancelled || it.task.state is TransferTaskState.FailedActionRequired }
                val taskIds = terminalTasks.map { it.task.taskId }.toSet()
                if (taskIds.isNotEmpty()) {
                    mutableState.update {
                        it.copy(tasks = it.tasks.filterNot { task -> task.task.taskId in taskIds })
                    }
                    viewModelScope.launch {
                        withContext(ioDispatcher) { DeleteTerminalTasksAction(taskIds, this@BackupViewModel)() }
                    }
                }
            }
        }
    }


    /**
     * Applies the outcome of a begin or resume step. Only Connected reloads the overview, and only
     * Rejected shows an issue.
     */
    private suspend fun applyBaiduConnectResult(result: BaiduConnectResult) {
        when (result) {
            is BaiduConnectResult.OpenBrowser -> {
                mutableState.update { it.copy(issue = null, baiduAuthorizationInFlight = true) }
                // send suspends until the buffer has room, so the browser request is never dropped
                // the way a trySend effect can be.
                effectChannel.send(BackupUiEffect.OpenExternalAuthorization(result.request))
            }
            BaiduConnectResult.Pending -> {
                mutableState.update { it.copy(issue = null, baiduAuthorizationInFlight = true) }
            }
            BaiduConnectResult.Connected -> {
                // freshUiState sets baiduAuthorizationInFlight to false while keeping navigation
                // and open dialogs.
                commitOverview(readSequencedOverview()) { fresh: BackupUiState, current: BackupUiState ->
                    fresh.freshUiState(current)
                }
            }
            BaiduConnectResult.Idle -> Unit
            is BaiduConnectResult.Rejected -> {
                // A rejection ends the in-flight authorization marker so that the connect button
                // is usable again.
                mutableState.update { it.copy(issue = result.issue, baiduAuthorizationInFlight = false) }
            }
        }
    }

    /**
     * Applies one partial overview result as soon as the use case emits it, so the screen fills in
     * stage by stage. Each stage replaces only its own fields. After the update it logs the stage
     * and may resolve the pending entry or reload the Baidu listing.
     */
    private fun applyOverviewStage(
        sequence: Long,
        stage: BackupOverviewStage,
        startedNanos: Long,
    ) {
        // Ignore stages that belong to a superseded overview load.
        if (sequence != overviewSequence.get()) return
        // Set inside the update lambda. update can rerun the lambda under contention, and the last
        // run, which is the one committed, sets the final value.
        var shouldReadBaiduUserFiles = false
        // Archives are sorted newest first by updatedAtEpochMillis. Local and save candidates keep
        // the first entry per gameId and are sorted by lower-cased title, so "alpha" comes before
        // "Beta". An Unavailable result only flips its availability flag and keeps the previous
        // list.
        mutableState.update { current ->
            when (stage) {
                is BackupOverviewStage.Capabilities -> {
                    // The Baidu listing and selection are kept, and reloaded after the update,
                    // only while the account is CONNECTED. Any other state empties them.
                    shouldReadBaiduUserFiles = stage.value?.baidu?.account ==
                        BackupAccountState.CONNECTED
                    // Archives already in the state are mapped again with the new capabilities,
                    // because the archives stage may have arrived before this one.
                    current.copy(
                        capabilities = stage.value,
                        archivedGames = current.archivedGames.map { game ->
                            game.withCapabilities(stage.value)
                        },
                        baiduUserFiles = if (shouldReadBaiduUserFiles) {
                            current.baiduUserFiles
                        } else {
                            emptyList()
                        },
                        selectedBaiduUserFile = if (shouldReadBaiduUserFiles) {
                            current.selectedBaiduUserFile
                        } else {
                            null
                        },
                    )
                }
                is BackupOverviewStage.Archives -> when (val result = stage.value) {
                    is ArchiveLibraryReadResult.Loaded -> current.copy(
                        archivedGames = result.games
                            .map { game -> game.withCapabilities(current.capabilities) }
                            .sortedByDescending { it.updatedAtEpochMillis },
                        archiveLibraryAvailable = true,
                        archiveLibrarySource = result.source,
                        quarantinedRecordCount = result.quarantinedRecordCount,
                    )
                    ArchiveLibraryReadResult.Unavailable -> current.copy(
                        archiveLibraryAvailable = false,
                    )
                }
                is BackupOverviewStage.LocalCandidates -> when (val result = stage.value) {
                    is LocalGameArchiveCandidatesReadResult.Loaded -> current.copy(
                        localGameArchiveCandidates = result.games
                            .distinctBy { it.gameId }
                            .sortedBy { it.title.lowercase() },
                        localGameArchiveCandidatesAvailable = true,
                    )
                    LocalGameArchiveCandidatesReadResult.Unavailable -> current.copy(
                        localGameArchiveCandidatesAvailable = false,
                    )
                }
                is BackupOverviewStage.OssCandidates -> when (val result = stage.value) {
                    is OssSaveCandidatesReadResult.Loaded -> current.copy(
                        ossSaveCandidates = result.games
                            .distinctBy { it.gameId }
                            .sortedBy { it.title.lowercase() },
                        ossSaveCandidatesAvailable = true,
                    )
                    OssSaveCandidatesReadResult.Unavailable -> current.copy(
                        ossSaveCandidatesAvailable = false,
                    )
                }
                is BackupOverviewStage.Tasks -> when (val result = stage.value) {
                    is RepositoryScanResult.Completed -> current.copy(
                        tasks = result.scan.records
                            .sortedByDescending { it.taskId.value }
                            .map { task ->
                                val executable = current.capabilities?.taskExecutorAvailable == true
                                // Tasks are ordered by descending taskId value. The available
                                // actions use the capabilities present when this stage lands, so a
                                // task list loaded before capabilities shows them as not
                                // executable until a later commit.
                                BackupTaskUiState(
                                    task = task,
                                    availableActions = taskActions(
                                        task = task,
                                        executorAvailable = executable,
                                    ),
                                    displayName = cleanTaskGameTitle(task.gameId.value),
                                )
                            },
                        quarantinedRecordCount = result.scan.quarantined.size,
                    )
                    is RepositoryScanResult.Unavailable -> current.copy(
                        issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                    )
                }
            }
        }
        // Maps each stage to a stable log label. The when has no else, so a new stage type fails
        // to compile until it gets a label here.
        val stageName = when (stage) {
            is BackupOverviewStage.Capabilities -> "capabilities"
            is BackupOverviewStage.Archives -> "cloud_archives"
            is BackupOverviewStage.LocalCandidates -> "local_candidates"
            is BackupOverviewStage.OssCandidates -> "oss_candidates"
            is BackupOverviewStage.Tasks -> "tasks_scan"
        }
        logBackupLoadStage(
            stage = stageName,
            startedNanos = startedNanos,
            outcome = "complete",
        )
        // Only the archives stage can change which game the pending entry points to. It is
        // resolved without force, so a miss waits for the final commit.
        if (stage is BackupOverviewStage.Archives && sequence == overviewSequence.get()) {
            resolvePendingEntry()
        }
        // Runs after the update, because refreshBaiduUserFiles reads the committed state and
        // updates it itself.
        if (shouldReadBaiduUserFiles) {
            refreshBaiduUserFiles()
        }
    }


    /**
     * Starts Baidu authorization only when capabilities report READY. Without capabilities the
     * requirement counts as BROKER_UNAVAILABLE, so the user sees that issue instead of a request
     * being sent.
     */
    private fun beginBaiduAuthorization() {
        if (authorizationOperationInFlight) return
        val requirement = state.value.capabilities?.baidu?.connectRequirement
            ?: BaiduConnectRequirement.BROKER_UNAVAILABLE
        if (requirement != BaiduConnectRequirement.READY) {
            mutableState.update {
                it.copy(issue = requirement.issue())
            }
            return
        }
        // The guard flag and the visible in-flight marker are set before the coroutine starts, so
        // a second tap is dropped at once.
        authorizationOperationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                baiduAuthorizationInFlight = true,
            )
        }
        // The finally block frees only the guard. baiduAuthorizationInFlight stays as
        // applyBaiduConnectResult set it, for example true while the browser flow is pending.
        viewModelScope.launch {
            try {
                val result = withContext(ioDispatcher) { beginBaiduAuthorizationResult() }
                applyBaiduConnectResult(result)
            } finally {
                authorizationOperationInFlight = false
            }
        }
    }

    /**
     * Refused while authorization or account work runs. When browserLaunchFailed is true, a
     * successful cancel is still reported as BAIDU_AUTHORIZATION_FAILED, so the user learns why
     * nothing opened.
     */
    private fun cancelBaiduAuthorization(browserLaunchFailed: Boolean = false) {
        if (authorizationOperationInFlight || accountOperationInFlight) return
        authorizationOperationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
            )
        }
        viewModelScope.launch {
            try {
                // Cancellation is rethrown. Any other failure becomes a Rejected result with
                // BAIDU_AUTHORIZATION_CANCEL_FAILED.
                val result = try {
                    withContext(ioDispatcher) { cancelBaiduAuthorizationResult() }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    val issue = BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED
                    BackupAccountActionResult.Rejected(issue)
                }
                // Only an Acknowledged result clears the in-flight marker. After a rejected cancel
                // the authorization is still treated as running.
                val cancelled = result is BackupAccountActionResult.Acknowledged
                // Cases: a failed browser launch with a successful cancel shows
                // AUTHORIZATION_FAILED; browserLaunchFailed with a Rejected result shows the
                // rejection's issue; a plain successful cancel shows no issue.
                mutableState.update {
                    it.copy(
                        issue = if (browserLaunchFailed && cancelled) {
                            BackupIssue.BAIDU_AUTHORIZATION_FAILED
                        } else if (result is BackupAccountActionResult.Rejected) {
                            result.issue
                        } else {
                            null
                        },
                        baiduAuthorizationInFlight = if (cancelled) {
                            false
                        } else {
                            it.baiduAuthorizationInFlight
                        },
                    )
                }
            } finally {
                authorizationOperationInFlight = false
            }
        }
    }

    /**
     * Cancels the install job if one is set and resets all three install progress fields, so the
     * progress view disappears at once.
     */
    private fun cancelBaiduUserFileInstall() {
        baiduInstallJob?.cancel()
        baiduInstallJob = null
        mutableState.update {
            it.copy(
                installingBaiduUserFile = null,
                installBaiduUserFileProgress = 0f,
                installBaiduUserFileStep = null,
            )
        }
    }

    // Only the newest overview snapshot replaces the state; the cloud library tab keeps the user's choice.
    private fun commitOverview(snapshot: SequencedOverview, merge: (BackupUiState, BackupUiState) -> BackupUiState) {
        // A snapshot is dropped unless its number is still the latest issued and not below the
        // last commit. For example, a control action that read 7 while a refresh took 8 leaves the
        // state unchanged, and the refresh commits 8 later.
        mutableState.update { current ->
            if (
                snapshot.sequence != overviewSequence.get() ||
                snapshot.sequence < lastCommittedSequence.get()
            ) {
                current
            } else {
                lastCommittedSequence.set(snapshot.sequence)
                merge(snapshot.fresh, current).copy(
                    cloudLibraryTab = current.cloudLibraryTab,
                )
            }
        }
        // Runs even when the snapshot was dropped, so waiting tasks in the current list still get
        // their install prompt.
        checkPendingInstallPrompts(state.value.tasks)
        // force makes an entry whose game is still missing after a full load end with an issue
        // instead of staying pending forever.
        if (snapshot.sequence == overviewSequence.get()) resolvePendingEntry(true)
    }

    /**
     * Needs a chosen game and a finished preview. A move additionally needs moveAvailable.
     * Otherwise the tap is dropped without an issue.
     */
    private fun confirmArchiveUpload(move: Boolean) {
        val current = state.value
        val gameId = current.archiveUploadDecisionGameId ?: return
        if (current.archiveUploadDecisionLoading || current.archiveMovePreview == null) return
        if (move && !current.archiveMovePreview.moveAvailable) return
        mutableState.update {
            it.copy(
                archiveUploadDecisionGameId = null,
                archiveMovePreview = null,
            )
        }
        // The decision dialog closes first. runArchiveUpload then checks again that the upload
        // picker is still visible and the game is still a candidate.
        runArchiveUpload(gameId, move)
    }



    /**
     * Deletes the Baidu file that was confirmed, but only if nothing is busy, no earlier delete is
     * uncertain and the listing still matches the snapshot. An acknowledged delete removes the
     * item and reloads its directory.
     */
    private fun confirmBaiduUserFileDelete() {
        val current = state.value
        val requested = pendingBaiduDeleteSnapshot
        // Checks run in order: busy, then uncertain, then changed. A snapshot with revision 4
        // fails with BAIDU_FILE_CHANGED once a new listing has raised the revision to 5, even if
        // the same file is still shown.
        val failure =
            if (baiduDeleteBusy(current)) {
                BackupIssue.BAIDU_FILE_BUSY
            } else if (baiduDeleteRequiresRefresh) {
                BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
            } else if (
                requested == null ||
                requested.file != current.pendingBaiduFileDelete ||
                requested.revision != baiduUserFilesRevision ||
                requested.directory != current.baiduUserFilesCurrentDir ||
                !matchesDisplayedBaiduFile(current, requested.file)
            ) {
                BackupIssue.BAIDU_FILE_CHANGED
            } else {
                null
            }

        // The requested == null part only lets the compiler smart-cast requested below; the checks
        // above already reported a missing snapshot.
        if (failure != null || requested == null) {
            invalidateBaiduDeleteConfirmation()
            mutableState.update {
                it.copy(
                    issue = failure ?: BackupIssue.BAIDU_FILE_CHANGED,
                )
            }
            return
        }

        // deletingBaiduUserFile makes onAction drop every action, Back included, until the finally
        // block below.
        operationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                deletingBaiduUserFile = true,
            )
        }
        viewModelScope.launch {
            var acknowledged = false
            try {
                val result: BackupArchiveActionResult =
                    try {
                        withContext(ioDispatcher) {
                            requestBaiduUserFileDeleteResult(requested)
                        }
                    } catch (cancelled: CancellationException) {
                        // The delete may already have reached Baidu, so the listing must be reloaded first.
                        baiduDeleteRequiresRefresh = true
                        mutableState.update {
                            it.copy(issue = BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN)
                        }
                        throw cancelled
                    } catch (cause: Exception) {
                        // A non-cancellation failure counts as uncertain, because the request may
                        // have reached the server.
                        BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN)
                    }
                acknowledged = result is BackupArchiveActionResult.Acknowledged
                val deleteIssue = (result as? BackupArchiveActionResult.Rejected)?.issue

                // A returned uncertain rejection also blocks further deletes until a listing
                // succeeds. Any other outcome clears the block.
                baiduDeleteRequiresRefresh = deleteIssue == BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
                mutableState.update {
                    it.copy(
                        issue = deleteIssue,
                        baiduUserFiles = if (acknowledged) {
                            // An acknowledged delete removes the exact snapshot item, and the
                            // selection is cleared if it was that item.
                            it.baiduUserFiles.filterNot { item ->
                                item == requested.file
                            }
                        } else {
                            it.baiduUserFiles
                        },
                        selectedBaiduUserFile =
                            if (acknowledged &&
                                it.selectedBaiduUserFile == requested.file
                            ) {
                                null
                            } else {
                                it.selectedBaiduUserFile
                            },
                    )
                }
            } finally {
                // The confirmation, guard and busy marker are cleared on every path, cancellation
                // included.
                pendingBaiduDeleteSnapshot = null
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        pendingBaiduFileDelete = null,
                        deletingBaiduUserFile = false,
                    )
                }
            }
            // The reload comes after the finally block because refreshBaiduUserFiles returns early
            // while deletingBaiduUserFile is still true. It lists the directory where the delete
            // happened, even if the current directory differs.
            if (acknowledged) refreshBaiduUserFiles(requested.directory)
        }
    }

    /**
     * Forgets both the private snapshot and the visible confirmation, so they cannot drift apart.
     */
    private fun invalidateBaiduDeleteConfirmation() {
        pendingBaiduDeleteSnapshot = null
        mutableState.update { it.copy(pendingBaiduFileDelete = null) }
    }

    /**
     * If no save issue applies and only an operation is running, the shown issue falls back to
     * OSS_ACTION_UNAVAILABLE.
     */
    private fun openOssSavePicker(mode: OssSavePickerMode) {
        val current = state.value
        val issue = current.ossSaveActionIssue()
        if (operationInFlight || issue != null) {
            mutableState.update {
                it.copy(issue = issue ?: BackupIssue.OSS_ACTION_UNAVAILABLE)
            }
            return
        }
        mutableState.update {
            it.copy(
                ossSavePickerMode = mode,
                issue = null,
            )
        }
    }



    /**
     * Reloads the full overview, one load at a time. On a first load it also reads cached archives
     * in parallel and shows them until the cloud result arrives. Later loads keep the old data
     * visible without a spinner.
     */
    private fun refresh() {
        if (operationInFlight) return
        operationInFlight = true
        val startedNanos = System.nanoTime()
        // Any task, archive or capabilities already present counts as stale data worth showing.
        // The first refresh, run from init, finds none.
        val hasStaleData =
            mutableState.value.tasks.isNotEmpty() ||
                mutableState.value.archivedGames.isNotEmpty() ||
                mutableState.value.capabilities != null
        if (hasStaleData) {
            mutableState.update { it.copy(issue = null) }
        } else {
            mutableState.update { it.copy(loading = true, issue = null) }
        }
        if (!hasStaleData) {
            // The main load launched below increments the sequence right away, so it gets this
            // number. The preview applies only if no other load has started since.
            val expectedOverviewSequence = overviewSequence.get() + 1L
            viewModelScope.launch {
                val preview =
                    try {
                        withContext(ioDispatcher) {
                            PreviewGameArchives(this@BackupViewModel)()
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        ArchiveLibraryReadResult.Unavailable
                    }
                logBackupLoadStage(
                    "cached_archives",
                    startedNanos,
                    if (preview is ArchiveLibraryReadResult.Loaded) "loaded" else "unavailable",
                )
                // An unavailable cache shows nothing, and the spinner stays until the cloud result
                // arrives.
                if (preview is ArchiveLibraryReadResult.Loaded) {
                    mutableState.update { current ->
                        // The cached preview only applies while this overview is still the latest one
                        // and the cloud library has not been confirmed yet.
                        if (
                            overviewSequence.get() != expectedOverviewSequence ||
                            !current.loading ||
                            current.archiveLibrarySource == ArchiveLibrarySource.CLOUD_CONFIRMED
                        ) {
                            current
                        } else {
                            current.copy(
                                loading = false,
                                archivedGames = preview.games.map { it.withCapabilities(current.capabilities) },
                                archiveLibraryAvailable = true,
                                archiveLibrarySource = ArchiveLibrarySource.LOCAL_CACHE_ONLY,
                                quarantinedRecordCount = preview.quarantinedRecordCount,
                            )
                        }
                    }
                    // Resolved without force, so a game missing from the cache still waits for the
                    // cloud result.
                    resolvePendingEntry()
                }
            }
        }
        viewModelScope.launch {
            try {
                val snapshot =
                    readSequencedOverview { sequence, stage ->
                        applyOverviewStage(sequence, stage, startedNanos)
                    }
                // Keeps the selection only if the game still exists, and keeps the upload and save
                // pickers only if they are still allowed. Baidu browsing, install progress and
                // account dialog fields are copied from the current state, so the reload does not
                // reset them.
                commitOverview(snapshot) { fresh, current ->
                    fresh.copy(
                        section = current.section,
                        selectedArchiveGameId =
                            current.selectedArchiveGameId?.takeIf { id ->
                                fresh.archivedGames.any { it.gameId == id }
                            },
                        archiveUploadPickerVisible =
                            current.archiveUploadPickerVisible &&
                                fresh.gameArchiveUploadIssue() == null,
                        ossSavePickerMode =
                            current.ossSavePickerMode?.takeIf {
                                fresh.ossSaveActionIssue() == null
                            },
                        baiduAuthorizationInFlight = current.baiduAuthorizationInFlight,
                        accountOperationInFlight = current.accountOperationInFlight,
                        loginDialogVisible = current.loginDialogVisible,
                        baiduUnlinkConfirmationVisible = current.baiduUnlinkConfirmationVisible,
                        baiduUserFiles = current.baiduUserFiles,
                        baiduUserFilesCurrentDir = current.baiduUserFilesCurrentDir,
                        isScanningBaiduUserFiles = current.isScanningBaiduUserFiles,
                        baiduUserFilesUnavailable = current.baiduUserFilesUnavailable,
                        installingBaiduUserFile = current.installingBaiduUserFile,
                        installBaiduUserFileProgress = current.installBaiduUserFileProgress,
                        installBaiduUserFileStep = current.installBaiduUserFileStep,
                        selectedBaiduUserFile = current.selectedBaiduUserFile,
                    )
                }
            } finally {
                // The finally block ends the spinner and frees the guard even when the snapshot
                // was dropped or the load failed.
                logBackupLoadStage("overview_complete", startedNanos, "complete")
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        loading = false,
                    )
                }
            }
        }
    }

    /**
     * Loads one Baidu directory. Only the newest request may apply its success, and a successful
     * load clears the uncertain-delete block.
     */
    private fun refreshBaiduUserFiles(directory: String = state.value.baiduUserFilesCurrentDir) {
        val current = state.value
        // A request made while a scan or delete runs is dropped, not queued. For example, tapping
        // a folder during a scan keeps the old directory.
        if (current.isScanningBaiduUserFiles || current.deletingBaiduUserFile) return
        // A new listing invalidates any open delete confirmation, because the confirmed file may
        // no longer be listed.
        invalidateBaiduDeleteConfirmation()
        baiduUserFilesRevision += 1L
        val listingRevision = baiduUserFilesRevision
        // Reloading the same directory keeps the old entries visible. A different directory starts
        // empty so that entries from the old folder are not shown under the new one.
        mutableState.update {
            it.copy(
                isScanningBaiduUserFiles = true,
                baiduUserFilesCurrentDir = directory,
                baiduUserFiles = if (directory == it.baiduUserFilesCurrentDir) it.baiduUserFiles else emptyList(),
                baiduUserFilesUnavailable = false,
                selectedBaiduUserFile = null,
            )
        }
        val startedNanos = System.nanoTime()
        viewModelScope.launch {
            try {
                val listing = withContext(ioDispatcher) { BaiduUserFilesReader(this@BackupViewModel, directory)() }
                // A newer listing has been requested meanwhile; its result wins.
                if (listingRevision != baiduUserFilesRevision) return@launch
                // A successful listing reflects the server again, so deletes blocked as uncertain
                // become possible.
                baiduDeleteRequiresRefresh = false
                mutableState.update {
                    it.copy(
                        isScanningBaiduUserFiles = false,
                        baiduUserFiles = listing,
                        baiduUserFilesUnavailable = false,
                    )
                }
                logBackupLoadStage("baidu_user_files", startedNanos, "loaded")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A failure keeps the previous entries and marks the listing unavailable, which
                // also makes matchesDisplayedBaiduFile refuse deletes.
                mutableState.update {
                    it.copy(
                        isScanningBaiduUserFiles = false,
                        baiduUserFilesUnavailable = true,
                    )
                }
                logBackupLoadStage("baidu_user_files", startedNanos, "unavailable")
            }
        }
    }



    /**
     * Opens the delete confirmation only when nothing is busy, no earlier delete is uncertain and
     * the file is shown exactly once. A refusal also closes any earlier confirmation.
     */
    private fun requestBaiduDeleteConfirmation(file: BaiduUserFileItem) {
        val current = state.value
        val refusal = when {
            baiduDeleteBusy(current) -> BackupIssue.BAIDU_FILE_BUSY
            baiduDeleteRequiresRefresh -> BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
            !matchesDisplayedBaiduFile(current, file) -> BackupIssue.BAIDU_FILE_CHANGED
            else -> null
        }
        if (refusal != null) {
            invalidateBaiduDeleteConfirmation()
            mutableState.update {
                it.copy(issue = refusal)
            }
            return
        }
        // Remember what was listed when the confirmation opened, so the delete can detect changes.
        pendingBaiduDeleteSnapshot = BaiduDeleteSnapshot(
            file,
            current.baiduUserFilesCurrentDir,
            baiduUserFilesRevision
        )

        mutableState.update {
            it.copy(issue = null, pendingBaiduFileDelete = file)
        }
    }

    /**
     * Opens the restore destination picker for a game with exactly one downloadable archive. The
     * destinations are then loaded on ioDispatcher.
     */
    private fun requestArchiveDownload(gameId: GameId) {
        val current = state.value
        val archive = current.archivedGames.singleOrNull { it.gameId == gameId }
        if (archive?.canDownload != true || operationInFlight) {
            mutableState.update { it.copy(issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE) }
            return
        }
        // The picker opens at once with an empty, unavailable list, so the user sees it loading
        // before the lookup returns.
        operationInFlight = true
        mutableState.update {
            it.copy(
                controllingArchiveGameId = gameId,
                restoreDestinationGameId = gameId,
                issue = null,
                restoreDestinationsAvailable = false,
                restoreDestinations = emptyList()
            )
        }
        viewModelScope.launch {
            try {
                // Any failure other than cancellation makes the destinations unavailable.
                val read = try {
                    withContext(ioDispatcher) {
                        RestoreDestinationsLookup(this@BackupViewModel, gameId)()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    GameArchiveRestoreDestinationsReadResult.Unavailable
                }

                mutableState.update { state ->
                    when (read) {
                        is GameArchiveRestoreDestinationsReadResult.Loaded -> state.copy(
                            restoreDestinations = read.destinations,
                            restoreDestinationsAvailable = true,
                            issue = if (read.destinations.isEmpty()) {
                                // A successful lookup with no destinations still shows
                                // RESTORE_DESTINATION_UNAVAILABLE, but keeps the list marked
                                // available.
                                BackupIssue.RESTORE_DESTINATION_UNAVAILABLE
                            } else {
                                null
                            },
                        )

                        GameArchiveRestoreDestinationsReadResult.Unavailable -> state.copy(
                            restoreDestinations = emptyList(),
                            restoreDestinationsAvailable = false,
                            issue = BackupIssue.RESTORE_DESTINATION_UNAVAILABLE,
                        )
                    }
                }
            } finally {
                // Runs on success, failure and cancellation. restoreDestinationGameId is left
                // set and only the active marker is cleared.
                operationInFlight = false
                mutableState.update { it.copy(controllingArchiveGameId = null) }
            }
        }
    }


    /**
     * Runs a login, logout or unlink, one at a time and never alongside archive or authorization
     * work, and then reloads the overview. The result decides the issue and whether the dialogs
     * close.
     */
    private fun runAccountAction(
        closeLoginOnSuccess: Boolean = false,
        clearUnlinkConfirmation: Boolean = false,
        action: suspend () -> BackupAccountActionResult,
    ) {
        // A call made while any of the three flags is set is dropped without an issue.
        if (accountOperationInFlight || operationInFlight || authorizationOperationInFlight) return
        accountOperationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                accountOperationInFlight = true,
            )
        }
        viewModelScope.launch {
            try {
                // Cancellation is rethrown. Any other failure becomes a Rejected result with
                // WINNS_ACCOUNT_SERVICE_UNAVAILABLE.
                val result = try {
                    withContext(ioDispatcher) {
                        RunAccountAction(action)()
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    BackupAccountActionResult.Rejected(BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE)
                }
                // The overview is reloaded even after a rejection, so the account state shown
                // matches the services.
                val snapshot = readSequencedOverview()
                // Apply the fresh overview while keeping the user's current selection and dialogs.
                commitOverview(snapshot) { fresh, current ->
                    val acknowledged = result is BackupAccountActionResult.Acknowledged ||
                        result is BackupAccountActionResult.SignedOutLocally
                    // SignedOutLocally counts as acknowledged for closing dialogs and ending
                    // authorization, but it shows WINNS_LOGOUT_UNCONFIRMED. The login dialog
                    // closes only for an acknowledged result when closeLoginOnSuccess is set.
                    fresh.copy(
                        section = current.section,
                        selectedArchiveGameId = current.selectedArchiveGameId,
                        issue = when (result) {
                            BackupAccountActionResult.Acknowledged -> fresh.issue
                            BackupAccountActionResult.SignedOutLocally -> BackupIssue.WINNS_LOGOUT_UNCONFIRMED
                            is BackupAccountActionResult.Rejected -> result.issue
                        },
                        baiduAuthorizationInFlight = if (acknowledged) false else current.baiduAuthorizationInFlight,
                        accountOperationInFlight = false,
                        loginDialogVisible = if (acknowledged && closeLoginOnSuccess) {
                            false
                        } else {
                            current.loginDialogVisible
                        },
                        baiduUnlinkConfirmationVisible = if (clearUnlinkConfirmation) {
                            false
                        } else {
                            current.baiduUnlinkConfirmationVisible
                        },
                    )
                }
            } finally {
                accountOperationInFlight = false
                mutableState.update {
                    it.copy(
                        accountOperationInFlight = false,
                    )
                }
            }
        }
    }



    // Deletes or restores an archive only while it is still offered and, for a restore,
    // only into one of the destinations currently listed for that game.
    private fun runArchiveAction(
        gameId: GameId,
        delete: Boolean,
        destinationSelectionId: String? = null,
    ) {
        // A second archive action while any operation runs is dropped without an issue.
        if (operationInFlight) return
        val archive =
            state.value.archivedGames.singleOrNull { it.gameId == gameId }
        // The archive must appear exactly once, and its flag for this action must be set.
        val allowed =
            if (delete) {
                archive?.canDelete == true
            } else {
                archive?.canDownload == true
            }
        // A null selection passes, as it always does for deletes. A given id must belong to the
        // picker that is open for this same game. A download with a null selection gets
        // RESTORE_DESTINATION_REQUIRED from controlArchiveDownload.
        val destinationAllowed =
            destinationSelectionId == null || (
                state.value.restoreDestinationGameId == gameId &&
                    state.value.restoreDestinations.any { it.selectionId == destinationSelectionId }
            )
        if (!allowed || archive == null || !destinationAllowed) {
            mutableState.update {
                it.copy(
                    issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE,
                )
            }
            return
        }
        // Starting the action closes the delete confirmation, so a second confirm cannot reach
        // this point again.
        operationInFlight = true
        mutableState.update {
            it.copy(
                deleteConfirmationGameId = null,
                controllingArchiveGameId = gameId,
                issue = null,
            )
        }
        viewModelScope.launch {
            try {
                val result =
                    withContext(ioDispatcher) {
                        runArchiveActionResult(
                            delete = delete,
                            archive = archive,
                            destinationSelectionId = destinationSelectionId,
                        )
                    }
                // Reloads the overview even when the result was rejected.
                val snapshot = readSequencedOverview()
                commitOverview(snapshot) { fresh, current ->
                    val selected =
                        current.selectedArchiveGameId
                            ?.takeIf { selectedId -> fresh.archivedGames.any { it.gameId == selectedId } }
                    // Only an acknowledged result closes and empties the restore picker. After a
                    // rejection it stays open with the same destinations, so the user can choose
                    // again.
                    fresh.copy(
                        section = current.section,
                        selectedArchiveGameId = selected,
                        restoreDestinationGameId =
                            if (result is BackupArchiveActionResult.Acknowledged) null else current.restoreDestinationGameId,
                        restoreDestinations =
                            if (result is BackupArchiveActionResult.Acknowledged) emptyList() else current.restoreDestinations,
                        restoreDestinationsAvailable =
                            if (result is BackupArchiveActionResult.Acknowledged) false else current.restoreDestinationsAvailable,
                        issue =
                            (result as? BackupArchiveActionResult.Rejected)?.issue ?: fresh.issue,
                    )
                }
            } finally {
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        controllingArchiveGameId = null,
                    )
                }
            }
        }
    }



    /**
     * Requests the upload of one local game and then reloads the overview. An acknowledged upload
     * closes the picker.
     */
    private fun runArchiveUpload(gameId: GameId, move: Boolean) {
        if (operationInFlight) return
        val current = state.value
        val issue = current.gameArchiveUploadIssue()
        val target = current.localGameArchiveCandidates.singleOrNull { it.gameId == gameId }
        // The upload needs no upload issue, exactly one candidate entry for the game and an open
        // picker. Otherwise LOCAL_GAME_NOT_AVAILABLE is shown unless a specific issue applies.
        if (issue != null || target == null || !current.archiveUploadPickerVisible) {
            mutableState.update { it.copy(issue = issue ?: BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }
        // The guard and the requesting marker are set before the coroutine, so a second confirm is
        // dropped.
        operationInFlight = true
        mutableState.update { it.copy(requestingArchiveUploadGameId = gameId, issue = null) }
        viewModelScope.launch {
            try {
                val result =
                    try {
                        withContext(ioDispatcher) {
                            runArchiveUploadResult(move, gameId)
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (_: Exception) {
                        // A non-cancellation failure is reported as ARCHIVE_ACTION_REJECTED.
                        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                val snapshot = readSequencedOverview()
                commitOverview(snapshot) { remote, currentState ->
                    val acknowledged = result is BackupArchiveActionResult.Acknowledged
                    // The picker stays open only after a non-acknowledged result and only while
                    // uploads are still allowed. Account dialog and authorization fields come from
                    // the current state.
                    remote.copy(
                        section = currentState.section,
                        issue = (result as? BackupArchiveActionResult.Rejected)?.issue ?: remote.issue,
                        archiveUploadPickerVisible =
                            !acknowledged &&
                                currentState.archiveUploadPickerVisible &&
                                remote.gameArchiveUploadIssue() == null,
                        requestingArchiveUploadGameId = if (acknowledged) null else gameId,
                        baiduAuthorizationInFlight = currentState.baiduAuthorizationInFlight,
                        accountOperationInFlight = currentState.accountOperationInFlight,
                        loginDialogVisible = currentState.loginDialogVisible,
                        baiduUnlinkConfirmationVisible = currentState.baiduUnlinkConfirmationVisible,
                    )
                }
            } finally {
                operationInFlight = false
                mutableState.update { it.copy(requestingArchiveUploadGameId = null) }
            }
        }
    }


    /**
     * Uploads or restores a save for a game chosen from the save picker that is open in the
     * matching mode. It then reloads the overview and keeps account dialogs as they are.
     */
    private fun runOssSaveAction(
        gameId: GameId,
        restore: Boolean,
    ) {
        if (operationInFlight) {
            return
        }
        val current = state.value
        val expectedMode = if (restore) OssSavePickerMode.RESTORE else OssSavePickerMode.UPLOAD
        // The picker must be open in the matching mode. For example, UploadOssSave while the
        // picker is in RESTORE mode gives OSS_ACTION_UNAVAILABLE.
        if (current.ossSavePickerMode != expectedMode || current.ossSaveActionIssue() != null) {
            mutableState.update {
                it.copy(
                    issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
                )
            }
            return
        }
        // The chosen game must appear exactly once in the candidate list.
        val candidate = current.ossSaveCandidates.singleOrNull { it.gameId == gameId }
        if (candidate == null) {
            mutableState.update {
                it.copy(
                    issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
                )
            }
            return
        }
        // The guard and the per-game marker are set before the coroutine, so the row shows
        // progress and repeat taps are dropped.
        operationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                ossSaveOperationGameId = gameId,
            )
        }
        viewModelScope.launch {
            try {
                val result =
                    try {
                        withContext(ioDispatcher) {
                            runOssSaveActionResult(restore = restore, gameId = gameId)
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        BackupOssSaveActionResult.Rejected(BackupIssue.OSS_TRANSFER_FAILED)
                    }
                val snapshot = readSequencedOverview()
                commitOverview(snapshot) { fresh, previous ->
                    val acknowledged = result as? BackupOssSaveActionResult.Acknowledged
                    // An acknowledged result closes the picker. Otherwise it keeps its mode, so
                    // the user can retry.
                    fresh.copy(
                        section = previous.section,
                        ossSavePickerMode = previous.ossSavePickerMode.takeUnless { acknowledged != null },
                        issue = (result as? BackupOssSaveActionResult.Rejected)?.issue ?: fresh.issue,
                        baiduAuthorizationInFlight = previous.baiduAuthorizationInFlight,
                        accountOperationInFlight = previous.accountOperationInFlight,
                        loginDialogVisible = previous.loginDialogVisible,
                        baiduUnlinkConfirmationVisible = previous.baiduUnlinkConfirmationVisible,
                    )
                }
            } finally {
                operationInFlight = false
                mutableState.update { it.copy(ossSaveOperationGameId = null) }
            }
        }
    }

    /**
     * Marks the chosen game for archive upload and loads its move preview off the
     * main thread. The preview is only applied while the same game is still selected.
     */
    private fun selectLocalGameForUpload(gameId: GameId) {
        // Dropped while any operation runs or while a preview for another game is still loading.
        if (operationInFlight || state.value.archiveUploadDecisionLoading) {
            return
        }
        val current = state.value
        val issue = current.gameArchiveUploadIssue()
        if (issue != null || !current.archiveUploadPickerVisible) {
            mutableState.update { it.copy(issue = issue ?: BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }
        // The game must be among the current local candidates. This check does not require a
        // single match.
        if (current.localGameArchiveCandidates.none { it.gameId == gameId }) {
            mutableState.update { it.copy(issue = BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }

        // The decision dialog opens at once in a loading state, and confirmArchiveUpload refuses
        // to act until the preview arrives.
        mutableState.update {
            it.copy(
                archiveUploadDecisionGameId = gameId,
                archiveMovePreview = null,
                archiveUploadDecisionLoading = true,
                issue = null,
            )
        }
        viewModelScope.launch {
            val preview =
                try {
                    withContext(ioDispatcher) { selectLocalGameForUploadPreview(gameId) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    // A failed lookup produces a preview with no data, move unavailable and a
                    // fixed message, so only the keep choice remains.
                    GameArchiveMovePreview(
                        null,
                        false,
                        "\u65e0\u6cd5\u9a8c\u8bc1\u539f\u5b89\u88c5\u76ee\u5f55",
                    )
                }
            mutableState.update {
                if (it.archiveUploadDecisionGameId != gameId) {
                    return@update it
                }
                it.copy(
                    archiveMovePreview = preview,
                    archiveUploadDecisionLoading = false,
                )
            }
        }
    }



    /**
     * Opens the container picker for the first task waiting for user confirmation that has not
     * been prompted yet. One prompt is open at a time, and any others wait for a later call.
     */
    private fun checkPendingInstallPrompts(tasks: List<BackupTaskUiState>) {
        // While the picker is open, no new prompt is started. The next call after it closes picks
        // up the next waiting task.
        if (state.value.containerPickerVisible) return
        val next = tasks.firstOrNull { task ->
            val s = task.task.state
            s is TransferTaskState.Waiting &&
                s.reason == TransferWaitReason.USER_CONFIRMATION &&
                task.task.taskId !in promptedTaskIds
        } ?: return
        // The task is marked before the async read, so a second call before the picker opens
        // cannot prompt for the same task twice.
        promptedTaskIds.add(next.task.taskId)
        val title = next.displayName ?: next.task.gameId.value
        viewModelScope.launch {
            // A failure reading containers gives an empty list, so the prompt still opens.
            val containers = withContext(ioDispatcher) { runCatching { readAvailableContainersForCheckPendingInstallPrompts() }.getOrDefault(emptyList()) }
            mutableState.update {
                it.copy(
                    containerPickerVisible = true,
                    containerPickerGameTitle = title,
                    containerPickerPendingTaskId = next.task.taskId,
                    availableContainers = containers,
                )
            }
        }
    }

    /**
     * The credentials are destroyed on every path. They are released at once when the call is
     * refused, and otherwise in the action's finally block. runAccountAction checks the same three
     * flags, so once this check passes the action always runs.
     */
    private fun loginWinns(request: WinnsLoginRequest) {
        if (accountOperationInFlight || operationInFlight || authorizationOperationInFlight) {
            request.destroy()
            return
        }
        runAccountAction(closeLoginOnSuccess = true) {
            try {
                services.loginWinns(request)
            } finally {
                request.destroy()
            }
        }
    }

    /**
     * Unlike begin, this changes no state before the result arrives. applyBaiduConnectResult sets
     * the marker or the issue.
     */
    private fun resumeBaiduAuthorization() {
        if (authorizationOperationInFlight) return
        authorizationOperationInFlight = true
        viewModelScope.launch {
            try {
                val result = withContext(ioDispatcher) {
                    ResumeBaiduAuthorization(this@BackupViewModel)()
                }
                applyBaiduConnectResult(result)
            } finally {
                authorizationOperationInFlight = false
            }
        }
    }

    // Keeps the navigation, dialog and account-operation state of [source] on a freshly loaded state.
    private fun BackupUiState.freshUiState(
        source: BackupUiState
    ): BackupUiState = copy(
        section = source.section,
        selectedArchiveGameId = source.selectedArchiveGameId,
        baiduAuthorizationInFlight = false,
        accountOperationInFlight = source.accountOperationInFlight,
        loginDialogVisible = source.loginDialogVisible,
        baiduUnlinkConfirmationVisible = source.baiduUnlinkConfirmationVisible
    )

    /**
     * A file counts as displayed only on the Baidu files tab of the archives section, with the
     * listing available, a signed-in account and a connected Baidu account. Its fileId must also
     * appear exactly once, and that entry must equal the given item.
     */
    private fun matchesDisplayedBaiduFile(
        current: BackupUiState,
        file: BaiduUserFileItem,
    ): Boolean {
        if (current.section != BackupSection.GAME_ARCHIVES ||
            current.cloudLibraryTab != CloudLibraryTab.BAIDU_FILES ||
            current.baiduUserFilesUnavailable ||
            current.capabilities?.winnsAccount?.status !=
            WinnsAccountStatus.SIGNED_IN ||
            current.capabilities?.baidu?.account !=
            BackupAccountState.CONNECTED
        ) {
            return false
        }
        return current.baiduUserFiles.count { it.fileId == file.fileId } == 1 &&
            current.baiduUserFiles.singleOrNull { it.fileId == file.fileId } == file
    }

    internal suspend fun controlArchiveDownload(
        archive: CloudGameArchiveUi,
        destinationSelectionId: String?,
    ): BackupArchiveActionResult {
        // An archive without a download candidate is rejected before the destination is checked.
        val backupId = archive.downloadCandidateBackupId ?: return BackupArchiveActionResult.Rejected(
            BackupIssue.ARCHIVE_ACTION_UNAVAILABLE,
        )
        return try {
            // A null destination is rejected, so a download never starts without a chosen target.
            if (destinationSelectionId == null) {
                BackupArchiveActionResult.Rejected(BackupIssue.RESTORE_DESTINATION_REQUIRED)
            } else {
                services.requestGameArchiveDownloadTo(
                    archive.gameId,
                    backupId,
                    destinationSelectionId,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
    }

    /**
     * Deletes the latest backup of the game that the archive reports. Cancellation is rethrown,
     * and any other failure becomes ARCHIVE_ACTION_REJECTED.
     */
    internal suspend fun controlArchiveDelete(
        archive: CloudGameArchiveUi,
    ): BackupArchiveActionResult = try {
        services.requestGameArchiveDelete(
            archive.gameId,
            archive.latestObservedBackupId,
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
    }

    /** Background task polling interval in milliseconds. */
    private val TASKS_POLL_INTERVAL_MS = 1200L

    /**
     * Last speed sample per task, used by refreshTasksSilently. Entries are removed for tasks that
     * are not active and for archive uploads.
     */
    private val taskSamples = ConcurrentHashMap<TransferTaskId, TaskSample>()

    /**
     * Kotlin runs this block in declaration order, so it is placed after the properties that
     * refresh() relies on are initialized.
     */
    init {
        // The first refresh finds an empty default state, so it shows the spinner and starts the
        // cached archive preview.
        refresh()
    }


    /**
     * A Baidu delete is refused while any operation, load, listing scan, install, container
     * picker, authorization or other delete is running.
     */
    private fun baiduDeleteBusy(current: BackupUiState): Boolean =
        operationInFlight ||
            accountOperationInFlight ||
            authorizationOperationInFlight ||
            current.loading ||
            current.isScanningBaiduUserFiles ||
            current.installingBaiduUserFile != null ||
            current.containerPickerVisible ||
            current.baiduAuthorizationInFlight ||
            current.deletingBaiduUserFile

    // Background polling management


    /**
     * Check whether active or queued tasks exist. If so, start background task polling (active transfer detection);
     * once all tasks are settled and the tasks page is not shown, the polling loop ends.
     */
    private fun checkAndStartPolling() {
        val current = mutableState.value
        val hasActiveTasks = current.tasks.any { task ->
            task.task.state is TransferTaskState.Active || task.task.state == TransferTaskState.Queued
        }
        // Even with no active tasks, still poll while the user is on the tasks page;
        // background refresh lets users immediately see newly created tasks (non-blocking; doesn't affect UI interaction).
        val isTasksTab = current.section == BackupSection.TASKS
        // Polling is needed while a task is active or queued, or while the Tasks section is shown.
        if (!hasActiveTasks && !isTasksTab) return

        // Only one loop runs at a time, so repeated calls while it is active do nothing.
        if (tasksPollingJob?.isActive == true) return
        tasksPollingJob = viewModelScope.launch {
            while (isActive) {
                // Waits before each scan. Callers scan once themselves before starting the loop,
                // so the first polled scan comes 1200 ms later.
                kotlinx.coroutines.delay(TASKS_POLL_INTERVAL_MS)
                val currentState = mutableState.value
                val stillHasActive = currentState.tasks.any { task ->
                    task.task.state is TransferTaskState.Active || task.task.state == TransferTaskState.Queued
                }
                val onTasksTab = currentState.section == BackupSection.TASKS
                // The condition is checked against the latest state on each pass. The loop ends
                // once no task is active or queued and the user has left the Tasks section.
                if (!stillHasActive && !onTasksTab) break
                // Silent refresh: does not set loading = true, avoiding UI flicker
                refreshTasksSilently()
            }
        }
    }

    /**
     * Refresh the task list while keeping the current loading state (avoids triggering the loading spinner).
     * Used for background polling to sync active task progress.
     */
    private fun refreshTasksSilently() {
        // Rescans the task repository without touching the spinner and rebuilds each task row with
        // its title, cover, size and speed. Only the tasks field is replaced.
        val repo = tasks ?: return
        viewModelScope.launch {
            try {
                val scan = withContext(ioDispatcher) { ScanTasks(repo)() }
                // An Unavailable scan changes nothing and sets no issue.
                if (scan is RepositoryScanResult.Completed) {
                    val current = mutableState.value
                    val archivesByGame = current.archivedGames.associateBy { it.gameId }
                    val localCandidatesByGame = current.localGameArchiveCandidates.associateBy { it.gameId }
                    val ossSaveCandidatesByGame = current.ossSaveCandidates.associateBy { it.gameId }
                    // Ordered by most recent update. Overview stages order tasks by task id
                    // instead, so rows can reorder once polling takes over.
                    val uiTasks = scan.scan.records
                        .sortedByDescending { it.updatedAtEpochMillis }
                        .map { task ->
                    val archive = archivesByGame[task.gameId]
                    val localCandidate = localCandidatesByGame[task.gameId]
                    val ossSave = ossSaveCandidatesByGame[task.gameId]
                    // The title comes from the archive, then the local candidate, then the save
                    // candidate, and finally the cleaned game id.
                    val displayTitle = archive?.title ?: localCandidate?.title ?: ossSave?.title ?: cleanTaskGameTitle(task.gameId.value)
                    val cover = archive?.coverUrl ?: localCandidate?.coverUrl ?: ossSave?.coverUrl
                    val liveTelemetry = TaskLiveTelemetryRegistry.get(task.taskId)
                    // Prefer the live telemetry total, then fall back per task kind
                    val totalBytes = liveTelemetry?.takeIf { it.totalTargetBytes > 0 }?.totalTargetBytes
                        ?: when {
                            // Without a positive live total: tasks whose id starts with
                            // baidu-user- use checkpoint.confirmedObjects when positive, or else
                            // the archive's storedBytes.
                            task.taskId.value.startsWith("baidu-user-") ->
                                task.checkpoint.confirmedObjects.takeIf { it > 0 } ?: archive?.storedBytes
                            // Archive uploads report a total only after success, as a positive
                            // confirmedBytes, and otherwise have none.
                            task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD ->
                                task.checkpoint.confirmedBytes.takeIf { task.state is TransferTaskState.Succeeded && it > 0 }
                            else -> archive?.storedBytes
                        }

                    // Speed: prefer the live speed from telemetry; archive uploads only report it while uploading.
                    // Otherwise fall back to a smoothed estimate from confirmed-byte samples of active tasks.
                    val nowMs = System.currentTimeMillis()
                    val currentConfirmedBytes = task.checkpoint.confirmedBytes
                    val prevEntry = taskSamples[task.taskId]
                    val speed = when {
                        // Archive uploads show only the live speed reported during the UPLOADING
                        // phase, and their sample entries are dropped.
                        task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD -> {
                            taskSamples.remove(task.taskId)
                            liveTelemetry
                                ?.takeIf { it.archiveUploadPhase == ArchiveUploadLivePhase.UPLOADING }
                                ?.speedBytesPerSec
                                ?.takeIf { it > 0L }
                        }
                        liveTelemetry?.speedBytesPerSec != null && liveTelemetry.speedBytesPerSec > 0L ->
                            liveTelemetry.speedBytesPerSec
                        task.state is TransferTaskState.Active -> {
                            // The first sample of an active task only records a baseline and shows
                            // no speed.
                            if (prevEntry == null) {
                                taskSamples[task.taskId] = TaskSample(nowMs, currentConfirmedBytes, 0L)
                                null
                            } else {
                                val deltaTime = nowMs - prevEntry.timeMillis
                                val deltaBytes = currentConfirmedBytes - prevEntry.bytes
                                // Intervals shorter than 700 ms reuse the previous smoothed speed,
                                // to avoid jitter between fast polls.
                                if (deltaTime >= 700) {
                                    // Bytes per second from the interval. For example, 600_000
                                    // bytes over 1_000 ms gives 600_000.
                                    val instantSpeed = if (deltaBytes > 0) 1000L * deltaBytes / deltaTime else 0L
                                    val smoothed = when {
                                        // Weighted average of 40 percent new and 60 percent old.
                                        // With an old value of 500_000 and a new value of 600_000,
                                        // (2_400_000 + 3_000_000) / 10 = 540_000.
                                        deltaBytes > 0 -> if (prevEntry.smoothedSpeed <= 0) instantSpeed else (instantSpeed * 4 + prevEntry.smoothedSpeed * 6) / 10
                                        // With no progress for at least 2_500 ms, the speed decays
                                        // to 70 percent. For example, 500_000 becomes 350_000.
                                        deltaTime >= 2500 -> prevEntry.smoothedSpeed * 7 / 10
                                        else -> prevEntry.smoothedSpeed
                                    }
                                    // The sample time moves forward only when bytes grew. During a
                                    // stall, the interval keeps counting from the last progress,
                                    // so each later poll decays the speed again.
                                    taskSamples[task.taskId] = TaskSample(if (deltaBytes > 0) nowMs else prevEntry.timeMillis, currentConfirmedBytes, smoothed)
                                    // Shows the new value when positive, or else the previous
                                    // positive value. When both are 0, no speed is shown.
                                    smoothed.takeIf { it > 0 } ?: prevEntry.smoothedSpeed.takeIf { it > 0 }
                                } else {
                                    prevEntry.smoothedSpeed.takeIf { it > 0 }
                                }
                            }
                        }
                        else -> {
                            // Tasks that are not active lose their sample, so they start from a
                            // fresh baseline when they resume.
                            taskSamples.remove(task.taskId)
                            null
                        }
                    }

                    BackupTaskUiState(
                        task = task,
                        availableActions = taskActions(task, current.capabilities?.taskExecutorAvailable == true),
                        displayName = displayTitle,
                        coverUrl = cover,
                        totalBytes = totalBytes,
                        speedBytesPerSec = speed,
                        liveTelemetry = liveTelemetry,
                    )
                        }
                    // Atomic update: only refresh the task list
                    mutableState.update { old ->
                        old.copy(tasks = uiTasks)
                    }
                    // Newly waiting tasks found by polling get their container prompt here.
                    checkPendingInstallPrompts(uiTasks)
                }
            } catch (_: Exception) {
                // Silent refresh; on error do not affect main flow
            }
        }
    }



    /**
     * Runs the catalog search on ioDispatcher and returns the service result unchanged.
     */
    suspend fun searchCatalog(query: String) = withContext(ioDispatcher) { services.searchCatalogGames(query) }

    /**
     * Enqueues a Baidu file or folder as a transfer task. The toast says whether the install will
     * target the chosen container. The tasks are then rescanned and polling starts.
     */
    private fun downloadAndInstallBaiduUserFile(file: BaiduUserFileItem, targetContainerId: Int?, customGameId: String?, customGameTitle: String?) {
        viewModelScope.launch {
            try {
                services.enqueueBaiduUserFileTask(file, targetContainerId, customGameId, customGameTitle)
                val successMsg = if (targetContainerId != null) {
                    "已加入下载，完成后将自动安装到选定容器"
                } else {
                    "已加入下载，下载完成后可选择容器安装"
                }
                effectChannel.trySend(BackupUiEffect.ShowToast(successMsg))
                refreshTasksSilently()
                checkAndStartPolling()
            } catch (error: Exception) {
                // Any enqueue failure is reported in a toast that includes the exception message,
                // and no task rows change.
                effectChannel.trySend(BackupUiEffect.ShowToast("加入传输任务失败: ${error.message}"))
            }
        }
    }

    private fun installDownloadedTask(taskId: TransferTaskId, targetContainerId: Int? = null) {
        viewModelScope.launch {
            try {
                // The progress toast is sent before the work starts, so it appears even if the
                // install fails.
                effectChannel.trySend(BackupUiEffect.ShowToast("正在配置电脑环境并安装游戏..."))
                // The service looks the task up, installs into the chosen container (or the one the
                // task stores) and commits the task; a failure keeps the task and shows the toast.
                withContext(ioDispatcher) {
                    // getOrThrow turns a failed Result into an exception, which the catch below
                    // reports as a toast.
                    installDownloadedTaskResult(taskId, targetContainerId).getOrThrow()
                }
                // The tasks are rescanned after a successful install, so the row shows its new
                // state.
                refreshTasksSilently()
                checkAndStartPolling()
            } catch (error: Exception) {
                effectChannel.trySend(BackupUiEffect.ShowToast("启动安装失败: ${error.message}"))
            }
        }
    }

    // Tags the loaded overview with a fresh, increasing sequence number.
    private suspend fun readSequencedOverview(onStage: (Long, BackupOverviewStage) -> Unit = { _, _ -> }): SequencedOverview {
        // The number is taken before the load starts, so the numbers follow the order in which
        // loads began, not the order in which they finished.
        val sequence = overviewSequence.incrementAndGet()
        val fresh = withContext(ioDispatcher) {
            // Each stage is launched back on viewModelScope together with its captured number.
            // applyOverviewStage can then drop it if a newer load has started.
            overview { stage -> viewModelScope.launch { onStage(sequence, stage) } }
        }
        return SequencedOverview(sequence, fresh)
    }

    /**
     * timeMillis is when the bytes last grew, and smoothedSpeed is in bytes per second.
     */
    private data class TaskSample(
        val timeMillis: Long,
        val bytes: Long,
        val smoothedSpeed: Long,
    )

    /**
     * A loaded overview together with the number taken when its load began.
     */
    private data class SequencedOverview(
        val sequence: Long,
        val fresh: BackupUiState,
    )

    /**
     * What the user confirmed. Every field must still match the current listing at confirm time,
     * or the delete is refused.
     */
    data class BaiduDeleteSnapshot(
        val file: BaiduUserFileItem,
        val directory: String,
        val revision: Long,
    )

    /**
     * Builds the view model with the use cases wired to the given services and repository, and
     * with the default ioDispatcher.
     */
    class Factory(
        private val services: BackupServices,
        private val tasks: TransferTaskRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // require throws IllegalArgumentException for a class that BackupViewModel cannot be
            // assigned to.
            require(modelClass.isAssignableFrom(BackupViewModel::class.java))
            return BackupViewModel(
                overview = ReadBackupOverviewUseCase(services, tasks),
                control = ControlBackupTaskUseCase(services),
                services = services,
                tasks = tasks,
            ) as T
        }
    }
}
