package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import dev.obnofen.core.backup.repository.RepositoryScanResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicLong

class BackupViewModel : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    private val effectChannel = Channel<BackupUiEffect>(Channel.BUFFERED)
    /**
     * Each overview load gets a new number, and stages carrying an older number are dropped.
     */
    private val overviewSequence = AtomicLong(0)

    private suspend fun applyBaiduConnectResult(result: BaiduConnectResult) {
        when (result) {
            is BaiduConnectResult.OpenBrowser -> {
                // The busy flag stays set until a Connected or Rejected result arrives.
                mutableState.update { it.copy(issue = null, baiduAccountBusy = true) }
                // With a buffered channel, send suspends only when the buffer is full.
                effectChannel.send(BackupUiEffect.OpenExternalAuthorization(result.request))
            }
            BaiduConnectResult.Pending -> {
                mutableState.update { it.copy(issue = null, baiduAccountBusy = true) }
            }
            BaiduConnectResult.Connected -> {
                // A fresh sequenced overview is merged into the current state.
                commitOverview(readSequencedOverview()) { fresh: BackupUiState, current: BackupUiState ->
                    applyBaiduConnectResultMerge(fresh, current)
                }
            }
            // Idle leaves the state untouched.
            BaiduConnectResult.Idle -> Unit
            is BaiduConnectResult.Rejected -> {
                mutableState.update { it.copy(issue = result.issue, baiduAccountBusy = false) }
            }
        }
    }

    private fun applyOverviewStage(
        sequence: Long,
        stage: BackupOverviewStage,
        startedNanos: Long,
    ) {
        // Ignore stages that belong to a superseded overview load.
        if (sequence != overviewSequence.get()) return
        // Assigned inside the update lambda, which can run more than once on contention; each run
        // overwrites it, so after update returns it matches the state that was committed.
        var shouldReadBaiduUserFiles = false
        mutableState.update { current ->
            when (stage) {
                is BackupOverviewStage.Capabilities -> {
                    // Baidu files and any selection are kept only while the account is connected;
                    // any other state or null capabilities clears them.
                    shouldReadBaiduUserFiles = stage.value?.baidu?.account ==
                        BackupAccountState.CONNECTED
                    current.copy(
                        capabilities = stage.value,
                        archivedGames = current.archivedGames.map { game ->
                            game.withCapabilities(stage.value)
                        },
                        baiduUserFiles = if (shouldReadBaiduUserFiles) {
                            current.baiduUserFiles
                        } else {
                            emptyList()
                        },
                        selectedBaiduUserFile = if (shouldReadBaiduUserFiles) {
                            current.selectedBaiduUserFile
                        } else {
                            null
                        },
                    )
                }
                is BackupOverviewStage.Archives -> when (val result = stage.value) {
                    is ArchiveLibraryReadResult.Loaded -> current.copy(
                        archivedGames = result.games
                            .map { game -> game.withCapabilities(current.capabilities) }
                            .sortedByDescending { it.archive.createdAt },
                        cloudArchivesLoaded = true,
                        cloudArchiveSource = result.source,
                        quarantinedRecordCount = result.quarantinedRecordCount,
                    )
                    // Previously loaded archives stay visible; only the loaded flag is cleared.
                    ArchiveLibraryReadResult.Unavailable -> current.copy(
                        cloudArchivesLoaded = false,
                    )
                }
                is BackupOverviewStage.LocalCandidates -> when (val result = stage.value) {
                    is LocalGameArchiveCandidatesReadResult.Loaded -> current.copy(
                        localGameArchiveCandidates = result.games
                            .distinctBy { it.gameId }
                            .sortedBy { it.localizedName.lowercase() },
                        localGameArchiveCandidatesLoaded = true,
                    )
                    LocalGameArchiveCandidatesReadResult.Unavailable -> current.copy(
                        localGameArchiveCandidatesLoaded = false,
                    )
                }
                is BackupOverviewStage.OssCandidates -> when (val result = stage.value) {
                    is OssSaveCandidatesReadResult.Loaded -> current.copy(
                        ossSaveCandidates = result.games
                            .distinctBy { it.gameId }
                            .sortedBy { it.localizedName.lowercase() },
                        ossSaveCandidatesLoaded = true,
                    )
                    OssSaveCandidatesReadResult.Unavailable -> current.copy(
                        ossSaveCandidatesLoaded = false,
                    )
                }
                is BackupOverviewStage.Tasks -> when (val result = stage.value) {
                    is RepositoryScanResult.Completed -> current.copy(
                        tasks = result.scan.records
                            .sortedByDescending { it.id.raw }
                            .map { task ->
                                val executable = current.capabilities?.taskExecutorAvailable == true
                                BackupTaskUiState(
                                    task = task,
                                    actions = taskActions(
                                        task = task,
                                        executable = executable,
                                    ),
                                    gameTitle = cleanTaskGameTitle(task.gameId),
                                )
                            },
                        quarantinedRecordCount = result.scan.quarantined.size,
                    )
                    is RepositoryScanResult.Unavailable -> current.copy(
                        issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                    )
                }
            }
        }
        val stageName = when (stage) {
            is BackupOverviewStage.Capabilities -> "capabilities"
            is BackupOverviewStage.Archives -> "cloud_archives"
            is BackupOverviewStage.LocalCandidates -> "local_candidates"
            is BackupOverviewStage.OssCandidates -> "oss_candidates"
            is BackupOverviewStage.Tasks -> "tasks_scan"
        }
        logBackupLoadStage(
            stage = stageName,
            startedNanos = startedNanos,
            outcome = "complete",
        )
        // The sequence is checked again because a newer overview load may have started while this
        // stage was being applied and logged.
        if (stage is BackupOverviewStage.Archives && sequence == overviewSequence.get()) {
            resolvePendingEntry()
        }
        // Runs after the state update, so the refresh sees capabilities already committed with a
        // connected account.
        if (shouldReadBaiduUserFiles) {
            refreshBaiduUserFiles()
        }
    }
}
