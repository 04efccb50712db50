package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class BackupViewModel(
    private val baiduProvider: BaiduNetdiskProvider,
    private val accountProvider: WinnsAccountProvider,
    private val archiveManager: BaiduArchiveManager,
    private val cloudConfigProvider: BackupCloudConfigProvider?,
    private val satuditProvider: SatuditBackupProvider,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    private val operationMutex = Mutex()
    private val authorizationMutex = Mutex()
    private var stateGeneration = 0L
    private var operationInFlight = false
    private var accountOperationInFlight = false
    private var authorizationOperationInFlight = false

    private fun runAccountAction(
        closeLoginOnSuccess: Boolean,
        clearUnlinkConfirmation: Boolean,
        action: WinnsAccountProvider.() -> BackupAccountActionResult,
    ) {
        // Only one account, backup or authorization action may run at a time, so a second tap
        // while one is pending is dropped. The flags are plain fields, read and written on the
        // main dispatcher that viewModelScope uses.
        if (accountOperationInFlight || operationInFlight || authorizationOperationInFlight) return
        accountOperationInFlight = true
        mutableState.update {
            it.copy(
                issue = null,
                loginSubmitting = true,
            )
        }
        viewModelScope.launch {
            try {
                val result = try {
                    withContext(ioDispatcher) {
                        accountProvider.action()
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // Any other provider failure is reported as the account service being
                    // unavailable, not as a crash.
                    BackupAccountActionResult.Rejected(BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE)
                }
                // The overview is re-read even after a rejection, so the UI reflects whatever the
                // provider actually changed.
                val snapshot = readSequencedOverview()
                // Apply the fresh overview while keeping the user's current selection and dialogs.
                commitOverview(snapshot) { fresh, current ->
                    val acknowledged = result is BackupAccountActionResult.Acknowledged ||
                        result is BackupAccountActionResult.SignedOutLocally
                    fresh.copy(
                        section = current.section,
                        selectedArchiveGameId = current.selectedArchiveGameId,
                        issue = when (result) {
                            BackupAccountActionResult.Acknowledged -> fresh.issue
                            // The account was signed out on this device only, so the user is
                            // warned that the logout was not confirmed.
                            BackupAccountActionResult.SignedOutLocally -> BackupIssue.WINNS_LOGOUT_UNCONFIRMED
                            is BackupAccountActionResult.Rejected -> result.issue
                        },
                        baiduAuthorizationInFlight = if (acknowledged) false else current.baiduAuthorizationInFlight,
                        loginSubmitting = false,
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
                // Runs even on cancellation or a failed commit, so the guard flag and the
                // submitting spinner never stay set.
                accountOperationInFlight = false
                mutableState.update {
                    it.copy(
                        loginSubmitting = false,
                    )
                }
            }
        }
    }

    private data class SequencedOverview(
        val snapshot: BackupOverviewSnapshot,
        val baseState: BackupUiState,
        val archiveGames: List<BackupArchiveGameUiState>,
        val selectedArchiveGameId: Long?,
        val selectedArchives: List<BackupArchiveUiState>,
        val selectedArchiveStatus: BackupIssue?,
        val tokenDeviceCode: String?,
        val generation: Long,
        val cloudConfig: BackupCloudConfig,
    )
}
