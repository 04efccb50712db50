package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupViewModel : ViewModel() {
    private var baiduDeleteRequiresRefresh = false
    private var baiduUserFilesRevision = 0L
    private var operationInFlight = false
    private val ioDispatcher: CoroutineDispatcher
    private val mutableState: MutableStateFlow<BackupUiState>
    val state: StateFlow<BackupUiState>
    private val overviewSequence: AtomicLong

    private fun refresh() {
        // Overlapping refreshes are dropped rather than queued; the flag is cleared only in the
        // finally block below.
        if (operationInFlight) return
        operationInFlight = true
        val startedNanos = System.nanoTime()
        val hasStaleData =
            mutableState.value.tasks.isNotEmpty() ||
                mutableState.value.archivedGames.isNotEmpty() ||
                mutableState.value.capabilities != null
        // With existing data on screen, no loading indicator is shown and the old content stays
        // visible until the overview commits.
        if (hasStaleData) {
            mutableState.update { it.copy(errorMessage = null) }
        } else {
            mutableState.update { it.copy(loading = true, errorMessage = null) }
        }
        if (!hasStaleData) {
            // The cached preview is tied to the overview launched below, which is expected to take
            // the next sequence number. For example, if the sequence is 4 now, the preview applies
            // only while it reads 5.
            val expectedOverviewSequence = overviewSequence.get() + 1L
            viewModelScope.launch {
                val preview =
                    try {
                        withContext(ioDispatcher) {
                            readArchiveLibraryInternal(ArchiveRequestContext.wholeLibrary())
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        // Any read failure only means there is no preview; the overview below
                        // still runs.
                        ArchiveLibraryReadResult.Unavailable
                    }
                logBackupLoadStage(
                    "cached_archives",
                    startedNanos,
                    if (preview is ArchiveLibraryReadResult.Loaded) "loaded" else "unavailable",
                )
                if (preview is ArchiveLibraryReadResult.Loaded) {
                    mutableState.update { current ->
                        // The cached preview only applies while this overview is still the latest one
                        // and the cloud library has not been confirmed yet.
                        if (
                            overviewSequence.get() != expectedOverviewSequence ||
                            !current.loading ||
                            current.archiveLibrarySource == ArchiveLibrarySource.CLOUD_CONFIRMED
                        ) {
                            current
                        } else {
                            current.copy(
                                loading = false,
                                archivedGames = preview.games.map { it.withCapabilities(current.capabilities) },
                                archivesLoaded = true,
                                archiveLibrarySource = ArchiveLibrarySource.LOCAL_CACHE_ONLY,
                                archiveCacheQuarantinedCount = preview.quarantinedRecordCount,
                            )
                        }
                    }
                    resolvePendingEntry()
                }
            }
        }
        viewModelScope.launch {
            try {
                val snapshot =
                    readSequencedOverview { sequence, stage ->
                        applyOverviewStage(sequence, stage, startedNanos)
                    }
                // Fresh data replaces the state, but UI-only and Baidu fields carry over from the
                // current state. The selected archive is dropped if its game is no longer listed,
                // and pickers close once an upload or save issue appears.
                commitOverview(snapshot) { fresh, current ->
                    fresh.copy(
                        section = current.section,
                        selectedArchiveGameId =
                            current.selectedArchiveGameId?.takeIf { id ->
                                fresh.archivedGames.any { it.gameId == id }
                            },
                        archiveUploadPickerVisible =
                            current.archiveUploadPickerVisible &&
                                gameArchiveUploadIssue(fresh) == null,
                        ossSavePickerMode =
                            current.ossSavePickerMode?.takeIf {
                                ossSaveActionIssue(fresh) == null
                            },
                        baiduAuthorizationInFlight = current.baiduAuthorizationInFlight,
                        accountOperationInFlight = current.accountOperationInFlight,
                        loginDialogVisible = current.loginDialogVisible,
                        baiduUnlinkConfirmationVisible = current.baiduUnlinkConfirmationVisible,
                        baiduUserFiles = current.baiduUserFiles,
                        baiduUserFilesCurrentDir = current.baiduUserFilesCurrentDir,
                        isScanningBaiduUserFiles = current.isScanningBaiduUserFiles,
                        baiduUserFilesUnavailable = current.baiduUserFilesUnavailable,
                        installingBaiduUserFile = current.installingBaiduUserFile,
                        installBaiduUserFileProgress = current.installBaiduUserFileProgress,
                        installBaiduUserFileStep = current.installBaiduUserFileStep,
                        selectedBaiduUserFile = current.selectedBaiduUserFile,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the loading flag clears and
                // the refresh guard is always released.
                logBackupLoadStage("overview_complete", startedNanos, "complete")
                operationInFlight = false
                mutableState.update {
                    it.copy(
                        loading = false,
                    )
                }
            }
        }
    }

    private fun refreshBaiduUserFiles(directory: String) {
        val current = state.value
        // A scan or delete already in progress blocks a new listing.
        if (current.isScanningBaiduUserFiles || current.deletingBaiduUserFile) return
        invalidateBaiduDeleteConfirmation()
        // Each listing takes a new revision. A result whose revision is no longer the latest is
        // discarded on the success path.
        baiduUserFilesRevision += 1L
        val listingRevision = baiduUserFilesRevision
        mutableState.update {
            it.copy(
                isScanningBaiduUserFiles = true,
                baiduUserFilesCurrentDir = directory,
                baiduUserFiles = if (directory == it.baiduUserFilesCurrentDir) it.baiduUserFiles else emptyList(),
                baiduUserFilesUnavailable = false,
                selectedBaiduUserFile = null,
            )
        }
        val startedNanos = System.nanoTime()
        viewModelScope.launch {
            try {
                val listing = withContext(ioDispatcher) { readBaiduUserFiles(directory) }
                // A newer listing has been requested meanwhile; its result wins.
                if (listingRevision != baiduUserFilesRevision) return@launch
                // A fresh listing makes a refresh-before-delete unnecessary.
                baiduDeleteRequiresRefresh = false
                mutableState.update {
                    it.copy(
                        isScanningBaiduUserFiles = false,
                        baiduUserFiles = listing,
                        baiduUserFilesUnavailable = false,
                    )
                }
                logBackupLoadStage("baidu_user_files", startedNanos, "loaded")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // On failure the previous entries set above are kept and marked unavailable.
                mutableState.update {
                    it.copy(
                        isScanningBaiduUserFiles = false,
                        baiduUserFilesUnavailable = true,
                    )
                }
                logBackupLoadStage("baidu_user_files", startedNanos, "unavailable")
            }
        }
    }

}
