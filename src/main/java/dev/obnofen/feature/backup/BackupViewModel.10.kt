/*
 * Holds the backup screen's state in a StateFlow seeded from MutaxaMobileK.backupScreenModel() and
 * turns an archive delete or restore request into a BackupArchiveActionResult; any failure becomes
 * Rejected with ARCHIVE_ACTION_UNAVAILABLE.
 */
package dev.obnofen.feature.backup

import androidx.lifecycle.viewModelScope
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import androidx.lifecycle.ViewModel

public class BackupViewModel(
    private val archiveRepository: CloudGameArchiveRepository,
    private val restoreRepository: CloudGameArchiveRestoreRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val mutableState: MutableStateFlow<BackupUiState>
    public val state: StateFlow<BackupUiState>
    private var operationInFlight: Boolean = false

    init {
        mutableState = MutableStateFlow(MutaxaMobileK.backupScreenModel().initialState)
        // state is the same flow object as mutableState, so collectors of state see every update
        // made through mutableState.
        state = mutableState
    }
    /**
     * delete picks the repository; destinationSelectionId is read only on the restore path.
     */
    private suspend fun archiveActionResult(
        delete: Boolean,
        archive: CloudGameArchiveUi,
        destinationSelectionId: String?,
    ): BackupArchiveActionResult {
        return runCatching {
            if (delete) {
                archiveRepository.requestArchiveDelete(gameId = archive.gameId)
                BackupArchiveActionResult.Acknowledged
            } else {
                // A restore needs a resolved destination with the archive's gameId; a null id, a
                // null resolution or a different game returns Rejected at once, since runCatching
                // is inline and this return leaves the method.
                val destination =
                    destinationSelectionId
                        ?.let { restoreRepository.resolveRestoreDestination(it) }
                        ?.takeIf { it.gameId == archive.gameId }
                        ?: return BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
                restoreRepository.requestArchiveRestore(
                    gameId = archive.gameId,
                    approval =
                        RestoreDestinationApproval(
                            restoreIntentToken = destination.restoreIntentToken,
                            descriptorGeneration = destination.descriptorGeneration,
                        ),
                )
                BackupArchiveActionResult.Acknowledged
            }
        }.getOrElse {
            // An exception from either repository call ends here, so the caller gets a result
            // instead of a throw.
            BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
        }
    }
}
