package dev.obnofen.feature.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.ArchiveUploadLivePhase
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BackupViewModel(
    internal val tasks: TransferTaskRepository?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val mutableState = MutableStateFlow(BackupUiState())
    /** Background task polling interval in milliseconds. */
    private val TASKS_POLL_INTERVAL_MS = 1200L
    private var operationInFlight = false
    private var authorizationOperationInFlight = false
    private val taskSamples = ConcurrentHashMap<TransferTaskId, TaskSample>()

    val state: StateFlow<BackupUiState> = mutableState.asStateFlow()

    private var accountOperationInFlight = false

    private fun baiduDeleteBusy(current: BackupUiState): Boolean =
        operationInFlight ||
            accountOperationInFlight ||
            authorizationOperationInFlight ||
            current.loading ||
            current.isScanningBaiduUserFiles ||
            current.installingBaiduUserFile != null ||
            current.containerPickerVisible ||
            current.baiduAuthorizationInFlight ||
            current.deletingBaiduUserFile

    // Background polling management
    private var tasksPollingJob: kotlinx.coroutines.Job? = null

    /**
     * Check whether active or queued tasks exist. If so, start background task polling (active transfer detection);
     * once all tasks are settled and the tasks page is not shown, the polling loop ends.
     */
    private fun checkAndStartPolling() {
        val current = mutableState.value
        val hasActiveTasks = current.tasks.any { task ->
            task.task.state is TransferTaskState.Active || task.task.state == TransferTaskState.Queued
        }
        // Even with no active tasks, still poll while the user is on the tasks page;
        // background refresh lets users immediately see newly created tasks (non-blocking; doesn't affect UI interaction).
        val isTasksTab = current.section == BackupSection.TASKS
        if (!hasActiveTasks && !isTasksTab) return

        // Only one polling loop runs at a time.
        if (tasksPollingJob?.isActive == true) return
        tasksPollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the refresh, so the first silent refresh happens one
                // interval after polling starts.
                kotlinx.coroutines.delay(TASKS_POLL_INTERVAL_MS)
                val currentState = mutableState.value
                val stillHasActive = currentState.tasks.any { task ->
                    task.task.state is TransferTaskState.Active || task.task.state == TransferTaskState.Queued
                }
                val onTasksTab = currentState.section == BackupSection.TASKS
                // The loop checks the latest state, so it ends once no task is active or queued
                // and the tasks section is hidden. After that, polling only resumes through
                // another checkAndStartPolling call.
                if (!stillHasActive && !onTasksTab) break
                // Silent refresh: does not set loading = true, avoiding UI flicker
                refreshTasksSilently()
            }
        }
    }

    /**
     * Refresh the task list while keeping the current loading state (avoids triggering the loading spinner).
     * Used for background polling to sync active task progress.
     */
    private fun refreshTasksSilently() {
        val repo = tasks ?: return
        // This coroutine is not awaited by the polling loop.
        viewModelScope.launch {
            try {
                val scan = withContext(ioDispatcher) { repo.scanTasks() }
                // Any scan result other than Completed leaves the current task list untouched.
                if (scan is RepositoryScanResult.Completed) {
                    val current = mutableState.value
                    val archivesByGame = current.archivedGames.associateBy { it.gameId }
                    val localCandidatesByGame = current.localGameArchiveCandidates.associateBy { it.gameId }
                    val ossSaveCandidatesByGame = current.ossSaveCandidates.associateBy { it.gameId }
                    // Newest-updated tasks come first.
                    val uiTasks = scan.scan.records
                        .sortedByDescending { it.updatedAtMillis }
                        .map { task ->
                    val archive = archivesByGame[task.gameId]
                    val localCandidate = localCandidatesByGame[task.gameId]
                    val ossSave = ossSaveCandidatesByGame[task.gameId]
                    // The title comes from the archived game first, then the local candidate, then
                    // the OSS save, then the cleaned game id.
                    val displayTitle = archive?.title ?: localCandidate?.title ?: ossSave?.title ?: cleanTaskGameTitle(task.gameId)
                    val cover = archive?.coverUrl ?: localCandidate?.coverUrl ?: ossSave?.coverUrl
                    val liveTelemetry = TaskLiveTelemetryRegistry.get(task.taskId)
                    // Prefer the live telemetry total, then fall back per task kind
                    val totalBytes = liveTelemetry?.takeIf { it.totalTargetBytes > 0 }?.totalTargetBytes
                        ?: when {
                            task.taskId.startsWith("baidu-user-") ->
                                task.checkpoint.confirmedObjects.takeIf { it > 0 } ?: archive?.storedBytes
                            // The total for an archive upload is only known once it has succeeded
                            // with confirmed bytes; before that it stays null.
                            task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD ->
                                task.checkpoint.confirmedBytes.takeIf { task.state is TransferTaskState.Succeeded && it > 0 }
                            else -> archive?.storedBytes
                        }

                    // Speed: prefer the live speed from telemetry; archive uploads only report it while uploading.
                    // Otherwise fall back to a smoothed estimate from confirmed-byte samples of active tasks.
                    val nowMs = System.currentTimeMillis()
                    val currentConfirmedBytes = task.checkpoint.confirmedBytes
                    val prevEntry = taskSamples[task.taskId]
                    val speed = when {
                        task.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD -> {
                            // Archive uploads never use byte sampling; their speed comes only from
                            // telemetry while in the UPLOADING phase, and is otherwise null.
                            taskSamples.remove(task.taskId)
                            liveTelemetry
                                ?.takeIf { it.archiveUploadPhase == ArchiveUploadLivePhase.UPLOADING }
                                ?.speedBytesPerSec
                                ?.takeIf { it > 0L }
                        }
                        liveTelemetry?.speedBytesPerSec != null && liveTelemetry.speedBytesPerSec > 0L ->
                            liveTelemetry.speedBytesPerSec
                        task.state is TransferTaskState.Active -> {
                            if (prevEntry == null) {
                                // The first sample of an active task only sets the baseline, so no
                                // speed is shown until a later refresh.
                                taskSamples[task.taskId] = TaskSample(nowMs, currentConfirmedBytes, 0L)
                                null
                            } else {
                                val deltaTime = nowMs - prevEntry.timeMillis
                                val deltaBytes = currentConfirmedBytes - prevEntry.bytes
                                // Samples closer than 700 ms apart reuse the last smoothed speed,
                                // so short gaps between refreshes cannot produce noisy rates.
                                if (deltaTime >= 700) {
                                    // Bytes per second from the interval; for example, 600000
                                    // bytes over 1200 ms gives 500000. A zero or negative delta
                                    // counts as no progress.
                                    val instantSpeed = if (deltaBytes > 0) 1000L * deltaBytes / deltaTime else 0L
                                    val smoothed = when {
                                        // This is an exponential average weighting the new rate
                                        // 40% and the old one 60%. For example, an instant rate of
                                        // 1000 after a smoothed 2000 gives (4000 + 12000) / 10 =
                                        // 1600.
                                        deltaBytes > 0 -> if (prevEntry.smoothedSpeed <= 0) instantSpeed else (instantSpeed * 4 + prevEntry.smoothedSpeed * 6) / 10
                                        // With no new bytes for at least 2.5 s, the speed drops by
                                        // 30% (1000 becomes 700). Because the timestamp stays put,
                                        // this repeats on every later refresh until bytes move
                                        // again.
                                        deltaTime >= 2500 -> prevEntry.smoothedSpeed * 7 / 10
                                        else -> prevEntry.smoothedSpeed
                                    }
                                    // The timestamp only moves forward when bytes grew. During a
                                    // stall deltaTime keeps growing, which lets the 2500 ms decay
                                    // fire, and the next growth is averaged over the whole stall.
                                    taskSamples[task.taskId] = TaskSample(if (deltaBytes > 0) nowMs else prevEntry.timeMillis, currentConfirmedBytes, smoothed)
                                    smoothed.takeIf { it > 0 } ?: prevEntry.smoothedSpeed.takeIf { it > 0 }
                                } else {
                                    prevEntry.smoothedSpeed.takeIf { it > 0 }
                                }
                            }
                        }
                        else -> {
                            // Tasks that are not active drop their sample, so a task that becomes
                            // active again starts from a fresh baseline.
                            taskSamples.remove(task.taskId)
                            null
                        }
                    }

                    BackupTaskUiState(
                        task = task,
                        availableActions = taskActions(task, current.capabilities?.taskExecutorAvailable == true),
                        displayTitle = displayTitle,
                        coverImageUri = cover,
                        totalBytes = totalBytes,
                        speedBytesPerSec = speed,
                        liveTelemetry = liveTelemetry,
                    )
                        }
                    // Atomic update: only refresh the task list
                    mutableState.update { old ->
                        old.copy(tasks = uiTasks)
                    }
                    checkPendingInstallPrompts(uiTasks)
                }
            } catch (_: Exception) {
                // Silent refresh; on error do not affect main flow
            }
        }
    }

}
