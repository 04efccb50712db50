package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.model.GameId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel : ViewModel() {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val mutableState = MutableStateFlow(BackupUiState())

    /** Backup screen state. */
    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()

    private var operationInFlight = false

    private var accountOperationInFlight = false

    private fun runOssSaveAction(
        gameId: GameId,
        restore: Boolean,
    ) {
        if (operationInFlight) {
            return
        }
        val current = state.value
        val expectedMode = if (restore) OssSavePickerMode.RESTORE else OssSavePickerMode.UPLOAD
        if (current.ossSavePickerMode != expectedMode || ossSaveActionIssue(current) != null) {
            mutableState.update {
                it.copy(
                    issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
                )
            }
            return
        }
        // The chosen game must appear exactly once in the candidate list.
        val candidate = current.ossSaveCandidates.singleOrNull { it.gameId == gameId }
        // Null when the game matches zero candidates or more than one.
        if (candidate == null) {
            mutableState.update {
                it.copy(
                    issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
                )
            }
            return
        }
        // Set before launching, so a second tap on the main thread sees it and returns at the
        // guard above.
        operationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                operationTargetGameId = gameId,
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
                        // Cancellation is rethrown so the coroutine ends when the scope is
                        // cancelled, instead of being reported as a failed transfer.
                        throw cancelled
                    } catch (e: Exception) {
                        BackupOssSaveActionResult.Rejected(BackupIssue.OSS_TRANSFER_FAILED)
                    }
                val snapshot = readSequencedOverview()
                commitOverview(snapshot) { fresh, previous ->
                    val acknowledged = result as? BackupOssSaveActionResult.Acknowledged
                    // The overview snapshot carries no screen-only state, so section, dialogs and
                    // in-flight flags are kept from the previous state.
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
                // Runs on success, failure and cancellation, so the lock is always released.
                operationInFlight = false
                mutableState.update { it.copy(operationTargetGameId = null) }
            }
        }
    }

    /**
     * Marks the chosen game for archive upload and loads its move preview off the
     * main thread. The preview is only applied while the same game is still selected.
     */
    private fun selectLocalGameForUpload(gameId: GameId) {
        // Ignored while a transfer runs or a preview is still loading.
        if (operationInFlight || state.value.archiveUploadDecisionLoading) {
            return
        }
        val current = state.value
        val issue = gameArchiveUploadIssue(current)
        if (issue != null || !current.archiveUploadPickerVisible) {
            mutableState.update { it.copy(issue = issue ?: BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }
        if (current.localGameArchiveCandidates.none { it.gameId == gameId }) {
            mutableState.update { it.copy(issue = BackupIssue.LOCAL_GAME_NOT_AVAILABLE) }
            return
        }

        mutableState.update {
            it.copy(
                archiveUploadDecisionGameId = gameId,
                archiveUploadDecisionPreview = null,
                archiveUploadDecisionLoading = true,
                issue = null,
            )
        }
        viewModelScope.launch {
            val preview =
                try {
                    withContext(ioDispatcher) { previewLocalGameArchiveMove(gameId) }
                } catch (cancelled: CancellationException) {
                    // Cancellation passes through; any other failure becomes a preview with no
                    // target and a fixed message.
                    throw cancelled
                } catch (e: Exception) {
                    GameArchiveMovePreview(
                        null,
                        false,
                        "\u65e0\u6cd5\u9a8c\u8bc1\u539f\u5b89\u88c5\u76ee\u5f55",
                    )
                }
            mutableState.update {
                // A slower preview for an earlier pick can finish after the user has picked
                // another game; it is dropped here so it never overwrites the newer selection's
                // loading state.
                if (it.archiveUploadDecisionGameId != gameId) {
                    return@update it
                }
                it.copy(
                    archiveUploadDecisionPreview = preview,
                    archiveUploadDecisionLoading = false,
                )
            }
        }
    }

}
