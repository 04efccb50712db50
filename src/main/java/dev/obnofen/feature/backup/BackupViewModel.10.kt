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
        state = mutableState
    }

    // Deletes or restores an archive only while it is still offered and, for a restore,
    // only into one of the destinations currently listed for that game.
    private fun runArchiveAction(
        gameId: GameId,
        delete: Boolean,
        destinationSelectionId: String?,
    ) {
        // Repeated taps are ignored while an action runs. The flag is set before launching and
        // cleared in the finally block, so at most one delete or restore is in progress.
        if (operationInFlight) return
        // singleOrNull yields null when the game is missing or listed more than once, and both
        // cases are reported as unavailable.
        val archive =
            state.value.archivedGames.singleOrNull { it.gameId == gameId }
        val allowed =
            if (delete) {
                archive?.canDelete == true
            } else {
                archive?.canDownload == true
            }
        // A null selection passes here. For a restore it is rejected later in archiveActionResult,
        // after the in-flight state has been shown.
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
        operationInFlight = true
        mutableState.update {
            it.copy(
                pendingArchiveDeleteGameId = null,
                archiveActiveGameId = gameId,
                issue = null,
            )
        }
        viewModelScope.launch {
            try {
                val result =
                    withContext(ioDispatcher) {
                        archiveActionResult(
                            delete = delete,
                            archive = archive,
                            destinationSelectionId = destinationSelectionId,
                        )
                    }
                val snapshot = readSequencedOverview()
                // The fresh overview is merged with the current section. The selection is kept
                // only if that archive is still listed. An acknowledged action clears the restore
                // destinations, and a rejection's issue replaces the overview's issue.
                commitOverview(snapshot) { fresh, current ->
                    val selected =
                        current.selectedArchiveGameId
                            ?.takeIf { selectedId -> fresh.archivedGames.any { it.gameId == selectedId } }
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
                // This runs on success, failure and cancellation, so the busy marker and the guard
                // are always released.
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        archiveActiveGameId = null,
                    )
                }
            }
        }
    }

    private suspend fun archiveActionResult(
        delete: Boolean,
        archive: CloudGameArchiveUi,
        destinationSelectionId: String?,
    ): BackupArchiveActionResult {
        // Any exception from either repository becomes a Rejected result, not a crash.
        return runCatching {
            if (delete) {
                archiveRepository.requestArchiveDelete(gameId = archive.gameId)
                BackupArchiveActionResult.Acknowledged
            } else {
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
            BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_UNAVAILABLE)
        }
    }
}
