package dev.obnofen.feature.backup

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel(
    internal val services: BackupServices,
    application: Application,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    private val _state = MutableStateFlow(
        BackupUiState(gameTree = GameTreeUiState(rootDirectories = application.persistedDirectories())),
    )
    val state: StateFlow<BackupUiState> = _state.asStateFlow()
    private var operationInFlight = false
    private var accountOperationInFlight = false
    private var authorizationOperationInFlight = false
    private val promptedTaskIds = mutableSetOf<String>()

    private fun checkPendingInstallPrompts(tasks: List<BackupTaskUiState>) {
        // Only one picker at a time. A waiting task is left unprompted here and is picked up by a
        // later call once the picker is closed.
        if (state.value.containerPickerVisible) return
        val next = tasks.firstOrNull { task ->
            val s = task.task.state
            s is TransferTaskState.Waiting &&
                s.reason == TransferWaitReason.USER_CONFIRMATION &&
                task.task.taskId !in promptedTaskIds
        } ?: return
        // Recorded before the launch so a repeated call made before the picker opens cannot prompt
        // for the same task twice. A task id is never removed, so each task is prompted at most
        // once per ViewModel.
        promptedTaskIds.add(next.task.taskId)
        val title = next.displayName ?: next.task.gameId
        viewModelScope.launch {
            // If listing containers fails, the picker still opens, with an empty list.
            val containers = withContext(ioDispatcher) { runCatching { services.installer.installContainers() }.getOrDefault(emptyList()) }
            _state.update {
                it.copy(
                    containerPickerVisible = true,
                    pendingInstallDisplayName = title,
                    selectedInstallContainerId = null,
                    installConfirmationInFlight = false,
                    pendingInstallTaskId = next.task.taskId,
                    installContainers = containers,
                )
            }
        }
    }

    private fun loginWinns(request: WinnsLoginRequest) {
        if (accountOperationInFlight || operationInFlight || authorizationOperationInFlight) {
            // The request is destroyed on every path, including this rejection while another
            // operation runs.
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

    private fun resumeBaiduAuthorization() {
        if (authorizationOperationInFlight) return
        authorizationOperationInFlight = true
        viewModelScope.launch {
            try {
                val result = withContext(ioDispatcher) {
                    services.connectBaidu()
                }
                applyBaiduConnectResult(result)
            } finally {
                // Reset in finally so a failed or cancelled connect does not block later
                // authorization or login.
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

    private fun matchesDisplayedBaiduFile(
        current: BackupUiState,
        file: BaiduUserFileItem,
    ): Boolean {
        // A file counts as displayed only on the Baidu files tab, with both accounts signed in and
        // the file list available.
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
        // Duplicate file ids count as no match, even if one of the entries equals [file].
        return current.baiduUserFiles.count { it.fileId == file.fileId } == 1 &&
            current.baiduUserFiles.singleOrNull { it.fileId == file.fileId } == file
    }

    internal suspend fun controlArchiveDownload(
        archive: CloudGameArchiveUi,
        destinationSelectionId: String?,
    ): BackupArchiveActionResult {
        // A missing download candidate is reported before the destination is checked.
        val backupId = archive.downloadCandidateBackupId ?: return BackupArchiveActionResult.Rejected(
            BackupIssue.ARCHIVE_ACTION_UNAVAILABLE,
        )
        return try {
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
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // rejected action.
            throw cancelled
        } catch (error: Exception) {
            BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        }
    }

    internal suspend fun controlArchiveDelete(
        archive: CloudGameArchiveUi,
    ): BackupArchiveActionResult = try {
        services.requestGameArchiveDelete(
            archive.gameId,
            archive.latestObservedBackupId,
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a rejected
        // action.
        throw cancelled
    } catch (error: Exception) {
        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
    }
}
