package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BackupViewModel(
    private val repository: BackupRepository,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private var accountOperationInFlight = false
    private var authorizationOperationInFlight = false
    private var baiduInstallJob: Job? = null
    private val mutableState = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()
    private val overviewSequence = AtomicLong(0)
    private val lastCommittedSequence = AtomicLong(0)

    private fun beginBaiduAuthorization() {
        if (authorizationOperationInFlight) return
        // Missing capabilities are treated as an unavailable broker.
        val requirement = state.value.capabilities?.baidu?.connectRequirement
            ?: BaiduConnectRequirement.BROKER_UNAVAILABLE
        if (requirement != BaiduConnectRequirement.READY) {
            mutableState.update {
                it.copy(baiduAccountIssue = requirement.issue())
            }
            return
        }
        authorizationOperationInFlight = true
        mutableState.update {
            it.copy(
                baiduAccountIssue = null,
                baiduAuthorizationInFlight = true,
            )
        }
        viewModelScope.launch {
            try {
                val result = withContext(ioDispatcher) { repository.connectBaidu() }
                applyBaiduConnectResult(result)
            } finally {
                authorizationOperationInFlight = false
            }
        }
    }

    private fun cancelBaiduAuthorization(browserLaunchFailed: Boolean) {
        // Cancelling is refused while any authorization or account operation runs, so only one
        // request reaches the repository at a time.
        if (authorizationOperationInFlight || accountOperationInFlight) return
        authorizationOperationInFlight = true
        mutableState.update {
            it.copy(
                baiduAccountIssue = null,
                baiduAuthorizationCancelInFlight = true,
            )
        }
        viewModelScope.launch {
            try {
                val result = try {
                    withContext(ioDispatcher) { repository.cancelBaiduAuthorization() }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    val issue = BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED
                    BackupAccountActionResult.Rejected(issue)
                }
                val cancelled = result is BackupAccountActionResult.Acknowledged
                mutableState.update {
                    it.copy(
                        baiduAccountIssue = if (browserLaunchFailed && cancelled) {
                            BackupIssue.BAIDU_AUTHORIZATION_FAILED
                        } else if (result is BackupAccountActionResult.Rejected) {
                            result.issue
                        } else {
                            null
                        },
                        baiduAuthorizationInFlight = if (cancelled) {
                            false
                        } else {
                            // Without an acknowledgement the authorization may still be pending,
                            // so its in-flight flag is kept.
                            it.baiduAuthorizationInFlight
                        },
                        baiduAuthorizationCancelInFlight = false,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so a later cancel or authorization is
                // never locked out.
                authorizationOperationInFlight = false
                mutableState.update {
                    it.copy(baiduAuthorizationCancelInFlight = false)
                }
            }
        }
    }

    private fun cancelBaiduUserFileInstall() {
        baiduInstallJob?.cancel()
        baiduInstallJob = null
        mutableState.update {
            it.copy(
                baiduUserFileInstallGameId = null,
                baiduUserFileInstallProgress = 0f,
                baiduUserFileInstallStatus = null,
            )
        }
    }

    // Only the newest overview snapshot replaces the state; the cloud library tab keeps the user's choice.
    private fun commitOverview(snapshot: SequencedOverview, merge: (Hydrated, BackupUiState) -> BackupUiState) {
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
        // Install prompts are checked against the current tasks even when the snapshot was
        // dropped.
        checkPendingInstallPrompts(state.value.tasks)
        // Prompt resolution runs only if no newer overview request started meanwhile, even when
        // this snapshot was otherwise accepted.
        if (snapshot.sequence == overviewSequence.get()) resolvePendingEntry(true)
    }

    private fun confirmArchiveUpload(move: Boolean) {
        val current = state.value
        val gameId = current.archiveUploadDecisionGameId ?: return
        if (current.archiveUploadDecisionLoading || current.archiveMovePreview == null) return
        if (move && !current.archiveMovePreview.moveAvailable) return
        // The decision is cleared before uploading, so a repeated confirm returns early at the
        // null game id check.
        mutableState.update {
            it.copy(
                archiveUploadDecisionGameId = null,
                archiveMovePreview = null,
            )
        }
        runArchiveUpload(gameId, move)
    }

}
