package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.task.TransferTaskState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns BackupUiActions into BackupUiState updates and one-shot BackupUiEffects. Blocking service
 * calls run on the IO dispatcher.
 */
class BackupViewModel(
    private val services: BackupServices,
) : ViewModel() {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * The screen starts in the loading state until the first overview arrives.
     */
    private val mutableState = MutableStateFlow(BackupUiState(isLoading = true))
    val state: StateFlow<BackupUiState> = mutableState
    /**
     * trySend never suspends. If the buffer is full the effect is dropped, and the result is not
     * checked.
     */
    private val effectChannel = Channel<BackupUiEffect>(Channel.BUFFERED)

    /**
     * Set while an archive or task operation runs. It blocks further archive operations, task
     * controls and the login dialog.
     */
    private var operationInFlight = false
    private var accountOperationInFlight = false
    private val entryLock = Any()
    private var pendingEntry: BackupEntryRequest? = null
    private var authorizationOperationInFlight = false

    /**
     * Before dispatching, three gates run in order: navigation drops the pending entry, an active
     * Baidu delete blocks everything, and unrelated actions cancel a pending delete confirmation.
     */
    fun onAction(action: BackupUiAction) {
        // Navigation actions discard any entry request that is still pending.
        if (
            action == BackupUiAction.Back ||
            action is BackupUiAction.SelectSection ||
            action is BackupUiAction.SelectCloudLibraryTab ||
            action == BackupUiAction.CloseArchiveDetails
        ) {
            // The pending entry is guarded by entryLock, so it is only cleared under that lock.
            synchronized(entryLock) { pendingEntry = null }
        }
        // While a Baidu user file delete runs, every action is dropped, including Back and
        // navigation. Navigation has already cleared the pending entry above, so that reset
        // happens even when the action itself is ignored.
        if (state.value.deletingBaiduUserFile) {
            if (action is BackupUiAction.SubmitWinnsLogin) {
                // The login is ignored, but its credentials are still released.
                action.request.destroy()
            }
            return
        }
        // A pending Baidu delete confirmation survives only the delete-related actions and Back.
        // Any other action cancels it, so confirming has to be the very next step after the
        // request.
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
            // Back closes one overlay per press, in this fixed order from the most nested outward.
            // It emits NavigateBack only when nothing is open, so reordering these branches
            // changes which dialog Back dismisses first.
            BackupUiAction.Back -> {
                if (mutableState.value.pendingBaiduFileDelete != null) {
                    invalidateBaiduDeleteConfirmation()
                } else if (mutableState.value.archiveUploadDecisionGameId != null) {
                    mutableState.update {
                        it.copy(
                            archiveUploadDecisionGameId = null,
                            archiveUploadDecisionTitle = null,
                            archiveUploadDecisionCanMove = false,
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
                            restoreDestinationCandidates = emptyList(),
                            restoreDestinationCandidatesLoading = false,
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
                    effectChannel.trySend(BackupUiEffect.NavigateBack)
                }
            }
            is BackupUiAction.SelectCloudLibraryTab -> {
                mutableState.update { it.copy(cloudLibraryTab = action.tab) }
            }
            is BackupUiAction.SelectSection -> {
                // Switching sections closes all archive-level overlays. The upload decision, login
                // and unlink dialogs are left as they are.
                mutableState.update {
                    it.copy(
                        section = action.section,
                        selectedArchiveGameId = null,
                        deleteConfirmationGameId = null,
                        archiveUploadPickerVisible = false,
                        restoreDestinationGameId = null,
                        restoreDestinationCandidates = emptyList(),
                        restoreDestinationCandidatesLoading = false,
                        ossSavePickerMode = null,
                    )
                }
                // Entering the tasks section refreshes the list without a loading state and starts
                // polling if needed.
                if (action.section == BackupSection.TASKS) {
                    refreshTasksSilently()
                    checkAndStartPolling()
                }
            }
            is BackupUiAction.OpenArchiveDetails -> mutableState.update {
                // Details open only for a game still present in the archived list; a stale id
                // reports an issue instead.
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
            // update may re-run this lambda, so it only computes the next state and has no side
            // effects.
            BackupUiAction.OpenGameArchiveUploadPicker -> mutableState.update {
                val issue = gameArchiveUploadIssue(it)
                // With no specific issue but an operation in flight, the picker stays closed and
                // EXECUTOR_UNAVAILABLE is reported instead.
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
            BackupUiAction.CloseGameArchiveUploadPicker -> mutableState.update {
                it.copy(
                    archiveUploadPickerVisible = false,
                    archiveUploadDecisionGameId = null,
                    archiveUploadDecisionTitle = null,
                    archiveUploadDecisionCanMove = false,
                    issue = null,
                )
            }
            is BackupUiAction.SelectLocalGameForUpload -> {
                selectLocalGameForUpload(action.gameId)
            }
            BackupUiAction.CancelArchiveUploadDecision -> mutableState.update {
                it.copy(
                    archiveUploadDecisionGameId = null,
                    archiveUploadDecisionTitle = null,
                    archiveUploadDecisionCanMove = false,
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
                    restoreDestinationCandidates = emptyList(),
                    restoreDestinationCandidatesLoading = false,
                    issue = null,
                )
            }
            is BackupUiAction.DownloadArchiveTo -> runArchiveAction(
                gameId = action.gameId,
                delete = false,
                destinationSelectionId = action.destinationSelectionId,
            )
            is BackupUiAction.RequestDeleteArchive -> mutableState.update {
                // singleOrNull gives null when the id is absent or duplicated, and both cases are
                // treated as unavailable.
                val archive = it.archivedGames
                    .singleOrNull { current -> current.gameId == action.gameId }
                // Confirmation opens only for an archive that allows deletion and only when no
                // other operation is running.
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
                // While another operation is in flight, the request is ignored without setting an
                // issue.
                if (operationInFlight) return
                // The snapshot is taken now, so the control runs against the task as the user saw
                // it. A missing id, or an id matching more than one task, is reported as
                // STALE_TASK.
                val snapshot = state.value.tasks.singleOrNull { item ->
                    item.task.taskId == action.taskId
                } ?: run {
                    mutableState.update {
                        it.copy(issue = BackupIssue.STALE_TASK)
                    }
                    return
                }
                // The flag is set synchronously, before launching, so a second ControlTask in the
                // same turn returns at the check above instead of starting a parallel operation.
                operationInFlight = true
                // Marks the task as busy until the refreshed overview has been committed.
                mutableState.update {
                    it.copy(
                        issue = null,
                        taskActionTaskId = action.taskId,
                    )
                }
                viewModelScope.launch {
                    try {
                        val result = withContext(ioDispatcher) {
                            executeControlTask(snapshot, action)
                        }
                        val fresh = readSequencedOverview()
                        // The refreshed overview replaces the state but keeps the user's current
                        // section. A Rejected result's issue takes priority over the overview's
                        // own issue.
                        commitOverview(fresh) { overview, current ->
                            overview.copy(
                                section = current.section,
                                issue = (result as? BackupTaskControlResult.Rejected)?.issue
                                    ?: overview.issue,
                            )
                        }
                    } finally {
                        // This runs in finally so the flag and the busy marker are cleared even
                        // when the control or the refresh throws or is cancelled.
                        operationInFlight = false
                        mutableState.update { it.copy(taskActionTaskId = null) }
                    }
                }
            }
            BackupUiAction.ConnectBaidu -> beginBaiduAuthorization()
            BackupUiAction.ResumeBaiduAuthorization -> resumeBaiduAuthorization()
            BackupUiAction.CancelBaiduAuthorization -> cancelBaiduAuthorization()
            BackupUiAction.AuthorizationBrowserLaunchFailed ->
                cancelBaiduAuthorization(launchFailed = true)
            // The login dialog does not open while any account, archive or authorization operation
            // is running; the state is returned unchanged and no issue is shown.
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
            BackupUiAction.DismissWinnsLogin -> mutableState.update {
                // The login dialog cannot be dismissed while an account operation is running.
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
                // Unlink is offered only for a CONNECTED Baidu account. Missing capabilities count
                // as not connected.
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
            BackupUiAction.ConfirmBaiduUnlink -> runAccountAction(restoreOnFailure = true) {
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
                refreshBaiduUserFiles(relativeDirectory = action.relativeDirectory)
            }
            BackupUiAction.NavigateBaiduUserDirectoryUp -> {
                // Parent path: "games/rpg/" becomes "games/rpg", then "games"; "games" goes to "",
                // the root. "/games" also goes to "".
                val current = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                val parent = if (current.contains('/')) current.substringBeforeLast('/') else ""
                refreshBaiduUserFiles(relativeDirectory = parent)
            }
            is BackupUiAction.SelectBaiduUserFile -> {
                mutableState.update {
                    it.copy(
                        selectedBaiduUserFile = if (it.selectedBaiduUserFile?.fileId == action.file?.fileId) null else action.file
                    )
                }
            }
            is BackupUiAction.OpenContainerPickerForDownload -> {
                // The picker appears only after the container list has been loaded on the IO
                // dispatcher.
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { services.listContainers() }
                    mutableState.update {
                        it.copy(
                            showContainerPicker = true,
                            containerPickerPendingFile = action.file,
                            containerPickerPendingTitle = action.file.deducedGameTitle,
                            containerPickerPendingCurrentDir = false,
                            containerPickerPendingTaskId = null,
                            containerPickerItems = containers,
                        )
                    }
                }
            }
            is BackupUiAction.OpenContainerPickerForTask -> {
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { services.listContainers() }
                    mutableState.update {
                        it.copy(
                            showContainerPicker = true,
                            containerPickerPendingFile = null,
                            containerPickerPendingTitle = action.gameTitle,
                            containerPickerPendingCurrentDir = false,
                            containerPickerPendingTaskId = action.taskId,
                            containerPickerItems = containers,
                        )
                    }
                }
            }
            BackupUiAction.OpenContainerPickerForCurrentDirectory -> {
                // The folder name is taken from the current directory before the container list
                // loads. At the root it is blank, so a fixed label is used as the title.
                val curDir = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                val folderName = curDir.substringAfterLast('/')
                viewModelScope.launch {
                    val containers = withContext(ioDispatcher) { services.listContainers() }
                    mutableState.update {
                        it.copy(
                            showContainerPicker = true,
                            containerPickerPendingFile = null,
                            containerPickerPendingTitle = folderName.ifBlank { "当前目录" },
                            containerPickerPendingCurrentDir = true,
                            containerPickerPendingTaskId = null,
                            containerPickerItems = containers,
                        )
                    }
                }
            }
            BackupUiAction.CloseContainerPicker -> {
                mutableState.update {
                    it.copy(
                        showContainerPicker = false,
                        containerPickerPendingFile = null,
                        containerPickerPendingCurrentDir = false,
                        containerPickerPendingTaskId = null,
                    )
                }
            }
            is BackupUiAction.ConfirmContainerSelection -> {
                // The pending picker values are read before the update below clears them; reading
                // them afterwards would always give null. If more than one is set, a file wins
                // over the current directory, which wins over a task.
                val file = state.value.containerPickerPendingFile
                val isCurrentDir = state.value.containerPickerPendingCurrentDir
                val taskId = state.value.containerPickerPendingTaskId
                mutableState.update {
                    it.copy(
                        showContainerPicker = false,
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
                    // The directory is read again from state rather than from the picker. At the
                    // root the trimmed path is blank and the confirmation does nothing.
                    val curDir = state.value.baiduUserFilesCurrentDir.trimEnd('/')
                    if (curDir.isNotBlank()) {
                        val folderName = curDir.substringAfterLast('/')
                        // The id is derived from the path's hashCode, so the same directory always
                        // gets the same id. For example, "games/rpg/" is trimmed to "games/rpg",
                        // and the file name becomes "rpg".
                        val dirItem = BaiduUserFileItem(
                            fileId = curDir.hashCode().toLong(),
                            relativePath = curDir,
                            fileName = folderName,
                            size = 0,
                            isDirectory = true,
                            modifiedAtEpochMillis = System.currentTimeMillis(),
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
                it.copy(transferTasksFilter = action.filter)
            }
            is BackupUiAction.SelectTaskDirection -> mutableState.update {
                it.copy(taskDirectionFilter = action.direction)
            }
            is BackupUiAction.DeleteTask -> {
                // The task disappears from the list at once; the remote delete runs in the
                // background and its result is not awaited.
                mutableState.update {
                    it.copy(tasks = it.tasks.filterNot { task -> task.task.taskId == action.taskId })
                }
                viewModelScope.launch {
                    withContext(ioDispatcher) { deleteTaskRemote(action) }
                }
            }
            BackupUiAction.ClearCompletedTasks -> {
                // Only these three states count as finished. Tasks in any other state, including
                // other failures, are kept.
                val terminalTasks = state.value.tasks.filter { it.task.state is TransferTaskState.Succeeded || it.task.state is TransferTaskState.Cancelled || it.task.state is TransferTaskState.FailedActionRequired }
                val taskIds = terminalTasks.map { it.task.taskId }.toSet()
                // With no finished tasks, neither the state nor the remote store is touched.
                if (taskIds.isNotEmpty()) {
                    mutableState.update {
                        it.copy(tasks = it.tasks.filterNot { task -> task.task.taskId in taskIds })
                    }
                    viewModelScope.launch {
                        withContext(ioDispatcher) { removeTerminalTasks(taskIds) }
                    }
                }
            }
        }
    }
}
