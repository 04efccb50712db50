package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel(
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private var accountOperationInFlight = false
    private var operationInFlight = false
    private val mutableState = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = mutableState

    private fun runArchiveUpload(gameId: GameId, move: Boolean) {
        // The flag is set before launch, so a second request made before the coroutine starts is
        // also dropped.
        if (operationInFlight) return
        val current = state.value
        val issue = gameArchiveUploadIssue(current)
        // singleOrNull also yields null when two candidates share the id, which is reported as not
        // available.
        val target = current.localGameArchiveCandidates.singleOrNull { it.gameId == gameId }
        if (issue != null || target == null || !current.archiveUploadPickerVisible) {
            // With no eligibility issue, a missing target or a hidden picker is reported as
            // LOCAL_GAME_NOT_AVAILABLE.
            mutableState.update { it.copy(issue = issue ?: BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }
        operationInFlight = true
        mutableState.update { it.copy(archiveUploadGameId = gameId, issue = null) }
        viewModelScope.launch {
            try {
                val result =
                    try {
                        withContext(ioDispatcher) {
                            if (move) {
                                uploadLocalGameArchiveMove.invoke(gameId)
                            } else {
                                uploadLocalGameArchive.invoke(gameId)
                            }
                        }
                    } catch (exception: CancellationException) {
                        // Rethrown so that cancelling viewModelScope ends the coroutine instead of
                        // being recorded as a rejected upload.
                        throw exception
                    } catch (_: Exception) {
                        // Any other failure becomes a rejection, so the overview below is still
                        // reread and the issue is shown.
                        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                val snapshot = readSequencedOverview()
                commitOverview(snapshot) { remote, currentState ->
                    val acknowledged = result is BackupArchiveActionResult.Acknowledged
                    remote.copy(
                        section = currentState.section,
                        issue = (result as? BackupArchiveActionResult.Rejected)?.issue ?: remote.issue,
                        archiveUploadPickerVisible =
                            !acknowledged &&
                                currentState.archiveUploadPickerVisible &&
                                gameArchiveUploadIssue(remote) == null,
                        archiveUploadGameId = if (acknowledged) null else gameId,
                        baiduAuthorizationInFlight = currentState.baiduAuthorizationInFlight,
                        accountOperationInFlight = currentState.accountOperationInFlight,
                        loginDialogVisible = currentState.loginDialogVisible,
                        baiduUnlinkConfirmationVisible = currentState.baiduUnlinkConfirmationVisible,
                    )
                }
            } finally {
                // Runs after success, failure or cancellation, so later uploads are never blocked.
                operationInFlight = false
                mutableState.update { it.copy(archiveUploadGameId = null) }
            }
        }
    }
}
