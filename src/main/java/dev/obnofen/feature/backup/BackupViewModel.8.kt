package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.model.GameId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BackupViewModel internal constructor(
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableState = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()
    private var baiduDeleteRequiresRefresh = false
    private var operationInFlight = false
    private var baiduUserFilesRevision = 0L
    private var pendingBaiduDeleteSnapshot: BaiduDeleteSnapshot? = null

    private fun requestBaiduDeleteConfirmation(file: BaiduUserFileItem) {
        val current = state.value
        val refusal = when {
            // Checked in this order, so a busy state is reported ahead of an uncertain delete or a
            // changed listing.
            baiduDeleteBusy(current) -> BackupIssue.BAIDU_FILE_BUSY
            baiduDeleteRequiresRefresh -> BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
            !matchesDisplayedBaiduFile(current, file) -> BackupIssue.BAIDU_FILE_CHANGED
            else -> null
        }
        if (refusal != null) {
            // Drops any earlier snapshot, so a refused request cannot leave an older confirmation
            // able to delete.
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
            it.copy(issue = null, baiduUserFilesPendingDelete = file)
        }
    }

    private fun requestArchiveDownload(gameId: GameId) {
        val current = state.value
        val archive = current.archivedGames.singleOrNull { it.gameId == gameId }
        // A missing or duplicated gameId makes singleOrNull return null, so the request is
        // refused. The flag also refuses a second download while one is running.
        if (archive?.canDownload != true || operationInFlight) {
            mutableState.update { it.copy(issue = BackupIssue.ARCHIVE_ACTION_UNAVAILABLE) }
            return
        }
        // Set before launching, so a call arriving before the coroutine starts is already refused.
        operationInFlight = true
        mutableState.update {
            it.copy(
                activeArchiveGameId = gameId,
                pendingArchiveDownloadGameId = gameId,
                issue = null,
                archiveDownloadTargetsLoaded = false,
                archiveDownloadTargets = emptyList()
            )
        }
        viewModelScope.launch {
            try {
                // Any failure other than cancellation makes the destinations unavailable.
                val read = try {
                    withContext(ioDispatcher) {
                        GameArchiveRestoreDestinationsReadResult.Loaded(loadGameArchiveRestoreDestinations(gameId))
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation ends the coroutine instead of being reported as
                    // unavailable destinations.
                    throw error
                } catch (_: Exception) {
                    GameArchiveRestoreDestinationsReadResult.Unavailable
                }

                mutableState.update { state ->
                    when (read) {
                        is GameArchiveRestoreDestinationsReadResult.Loaded -> state.copy(
                            archiveDownloadTargets = read.destinations,
                            archiveDownloadTargetsLoaded = true,
                            issue = if (read.destinations.isEmpty()) {
                                // An empty list still counts as loaded; only the issue tells the
                                // user nothing can be restored.
                                BackupIssue.RESTORE_DESTINATION_UNAVAILABLE
                            } else {
                                null
                            },
                        )

                        // Loaded stays false here, which tells a failed read apart from an empty
                        // result.
                        GameArchiveRestoreDestinationsReadResult.Unavailable -> state.copy(
                            archiveDownloadTargets = emptyList(),
                            archiveDownloadTargetsLoaded = false,
                            issue = BackupIssue.RESTORE_DESTINATION_UNAVAILABLE,
                        )
                    }
                }
            } finally {
                // Runs on success, failure and cancellation. pendingArchiveDownloadGameId is left
                // set and only the active marker is cleared.
                operationInFlight = false
                mutableState.update { it.copy(activeArchiveGameId = null) }
            }
        }
    }
}
