package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class BackupViewModel(
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    private var operationInFlight: Boolean = false

    // A delete confirmation is only honoured while the listing it was made against is unchanged.
    private var baiduUserFilesRevision: Long = 0L
    private var baiduDeleteRequiresRefresh: Boolean = false
    private var pendingBaiduDeleteSnapshot: BaiduDeleteSnapshot? = null

    val state: StateFlow<BackupUiState> = mutableState

    private fun confirmBaiduUserFileDelete() {
        val current = state.value
        val requested = pendingBaiduDeleteSnapshot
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

        // Repeats the null check so the compiler can treat requested as non-null below; failure is
        // already non-null whenever requested is null.
        if (failure != null || requested == null) {
            invalidateBaiduDeleteConfirmation()
            mutableState.update {
                it.copy(
                    issue = failure ?: BackupIssue.BAIDU_FILE_CHANGED,
                )
            }
            return
        }

        // Set before launching so openOssSavePicker rejects actions while the delete is running.
        operationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                baiduFileDeleteInProgress = true,
            )
        }
        viewModelScope.launch {
            var acknowledged = false
            try {
                val result: BackupArchiveActionResult =
                    try {
                        withContext(ioDispatcher) {
                            repository.deleteBaiduUserFile(requested.file)
                        }
                    } catch (cancelled: CancellationException) {
                        // The delete may already have reached Baidu, so the listing must be reloaded first.
                        baiduDeleteRequiresRefresh = true
                        mutableState.update {
                            it.copy(issue = BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN)
                        }
                        // Rethrown so cancellation still propagates; the finally block below still
                        // clears the confirmation and busy flags.
                        throw cancelled
                    } catch (cause: Exception) {
                        // Any other failure counts as uncertain rather than rejected, because the
                        // delete may have reached Baidu before the error.
                        BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN)
                    }
                acknowledged = result is BackupArchiveActionResult.Acknowledged
                val deleteIssue = (result as? BackupArchiveActionResult.Rejected)?.issue

                // Stays set after an uncertain result, so later confirmations fail with
                // BAIDU_FILE_DELETE_UNCERTAIN until the flag is cleared.
                baiduDeleteRequiresRefresh = deleteIssue == BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
                mutableState.update {
                    it.copy(
                        issue = deleteIssue,
                        baiduUserFiles = if (acknowledged) {
                            // Drops the file at once so it is not shown while the listing reloads.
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
                // Cleared on every outcome, so each confirmation can be used for at most one
                // delete attempt.
                pendingBaiduDeleteSnapshot = null
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        pendingBaiduFileDelete = null,
                        baiduFileDeleteInProgress = false,
                    )
                }
            }
            // Runs after the flags are cleared and reloads the directory the delete was confirmed
            // against, not the one shown now.
            if (acknowledged) refreshBaiduUserFiles(requested.directory)
        }
    }

    private fun invalidateBaiduDeleteConfirmation() {
        pendingBaiduDeleteSnapshot = null
        mutableState.update { it.copy(pendingBaiduFileDelete = null) }
    }

    private fun openOssSavePicker(mode: OssSavePickerMode) {
        val current = state.value
        val issue = ossSaveActionIssue(current)
        if (operationInFlight || issue != null) {
            mutableState.update {
                // With no specific issue, the only reason to refuse is an operation in flight.
                it.copy(issue = issue ?: BackupIssue.OSS_ACTION_UNAVAILABLE)
            }
            return
        }
        mutableState.update {
            it.copy(
                ossSavePickerMode = mode,
                ossSaveDraftError = null,
                issue = null,
            )
        }
    }

}
