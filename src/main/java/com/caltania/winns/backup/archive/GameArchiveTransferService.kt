package com.caltania.winns.backup.archive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.storage.StorageSpaceRequiredException
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferTransition
import dev.obnofen.core.domain.MembershipException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Only upload or restore archive tasks that are Queued or Active are recoverable.
 */
fun isRecoverableGameArchiveTask(task: TransferTask): Boolean =
    task.kind in setOf(TransferTaskKind.GAME_ARCHIVE_UPLOAD, TransferTaskKind.GAME_ARCHIVE_RESTORE) &&
        (task.state == TransferTaskState.Queued || task.state is TransferTaskState.Active)

/**
 * Same state test as above, without checking the kind.
 */
fun isBaiduUserTaskRunnable(state: TransferTaskState): Boolean =
    state == TransferTaskState.Queued || state is TransferTaskState.Active

/**
 * Foreground data-sync service that runs queued cloud game transfers (archive uploads, restores and
 * Baidu user-file downloads) one job per task, uploads and downloads each one at a time, with an
 * ongoing notification while a job runs and a result notification when it ends.
 */
class GameArchiveTransferService : Service() {
    internal val backupServices: WinNsBackupServices by lazy {
        WinNsBackupServices(this, WinNsCatalogServices(this).repository, CaltaniaRuntimeEngine(this))
    }
    internal val uploadTransferMutex: Mutex get() = UPLOAD_MUTEX
    internal val downloadTransferMutex: Mutex get() = DOWNLOAD_MUTEX
    internal val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "云端游戏传输", NotificationManager.IMPORTANCE_LOW),
            )
        }
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A foreground service must enter the foreground promptly after every start request.
        ServiceCompat.startForeground(
            this,
            DOWNLOAD_NOTIFICATION_ID,
            activeNotification("正在传输云端游戏数据"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID)
        if (taskId == null) {
            stopWhenIdle()
            return START_NOT_STICKY
        }
        // A task that already has a job is not started twice.
        if (!running.containsKey(taskId)) {
            val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) { enqueueInServiceJob(taskId, this@GameArchiveTransferService) }
            if (running.putIfAbsent(taskId, job) == null) {
                job.invokeOnCompletion {
                    running.remove(taskId, job)
                    stopWhenIdle()
                }
                job.start()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal fun activeNotification(title: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()

    internal fun notifyResult(taskId: String, text: String) {
        notificationManager.notify(
            RESULT_NOTIFICATION_BASE + (taskId.hashCode() and 0xffff),
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("winNS")
                .setContentText(text)
                .setAutoCancel(true)
                .build(),
        )
    }

    internal suspend fun executeBaiduUserTask(taskId: String): GameArchiveTaskExecutionResult =
        backupServices.baiduUserFileCoordinator.executeTask(taskId, this)

    internal suspend fun recordSpaceRequired(taskId: String, error: StorageSpaceRequiredException) {
        TaskStorageSpace(this).report(taskId, "云端游戏传输", error)
        failTask(taskId, TransferFailureCode.SPACE_REQUIRED)
    }

    internal suspend fun recordBaiduUserTaskFailure(taskId: String, error: Exception) {
        failTask(
            taskId,
            if (isMembershipTransferFailure(error)) TransferFailureCode.AUTHORIZATION_REQUIRED else TransferFailureCode.IO,
        )
    }

    /** True when the failure, or any of its causes, is a refused membership check. */
    internal fun isMembershipTransferFailure(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.take(16).any { it is MembershipException }

    /**
     * Applies [update] to the stored task with a revision-checked write, retrying a few times on
     * conflict. Returns false when the task is missing or cannot be stored.
     */
    internal suspend fun updateTaskInRepository(
        taskId: TransferTaskId,
        update: (TransferTask) -> TransferTask,
    ): Boolean {
        repeat(4) {
            val current = (backupServices.tasks.read(taskId) as? RepositoryRead.Found<TransferTask>)?.value ?: return false
            val updated = update(current)
            if (updated == current) return true
            when (backupServices.tasks.store(updated, RecordExpectation.Revision(current.revision))) {
                is RepositoryWrite.Stored<*> -> return true
                is RepositoryWrite.Conflict -> Unit
                else -> return false
            }
        }
        return false
    }

    // Failures are recorded as retryable, so the user can retry once the cause is fixed.
    private suspend fun failTask(taskId: String, code: TransferFailureCode) {
        val id = runCatching { TransferTaskId(taskId) }.getOrNull() ?: return
        updateTaskInRepository(id) { task ->
            if (task.state == TransferTaskState.Queued) {
                val started = (task.apply(TransferCommand.Start, System.currentTimeMillis()) as? TransferTransition.Accepted)?.task ?: task
                (started.apply(TransferCommand.Fail(code, retryable = true), System.currentTimeMillis()) as? TransferTransition.Accepted)?.task ?: task
            } else {
                (task.apply(TransferCommand.Fail(code, retryable = true), System.currentTimeMillis()) as? TransferTransition.Accepted)?.task ?: task
            }
        }
    }

    // Stops only when no start request came after the last one seen, so a job registered by a
    // newer start is not cancelled with the service.
    @Synchronized
    private fun stopWhenIdle() {
        if (running.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(lastStartId)
        }
    }

    companion object {
        private const val CHANNEL_ID = "winns_cloud_transfer"
        private const val EXTRA_TASK_ID = "taskId"
        private const val DOWNLOAD_NOTIFICATION_ID = 18420
        private const val RESULT_NOTIFICATION_BASE = 18500
        private val UPLOAD_MUTEX = Mutex()
        private val DOWNLOAD_MUTEX = Mutex()

        /** Jobs by task id, across service instances of this process. */
        private val running = ConcurrentHashMap<String, Job>()

        /** Starts the service for [taskId]; false when the system refused the start. */
        fun enqueue(context: Context, taskId: TransferTaskId): Boolean = try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, GameArchiveTransferService::class.java).putExtra(EXTRA_TASK_ID, taskId.value),
            )
            true
        } catch (_: RuntimeException) {
            false
        }

        /** Re-enqueues the archive and Baidu user-file tasks that were left queued or running. */
        suspend fun resumeEligible(context: Context, tasks: TransferTaskRepository) {
            val scan = tasks.scan(includeTerminal = false) as? RepositoryScanResult.Completed ?: return
            scan.scan.records.forEach { task ->
                val userTask = task.taskId.value.startsWith("baidu-user-") && isBaiduUserTaskRunnable(task.state)
                if (userTask || isRecoverableGameArchiveTask(task)) enqueue(context, task.taskId)
            }
        }

        fun cancelRunning(taskId: TransferTaskId) {
            running[taskId.value]?.cancel()
        }

        /** Cancels the task's job, if any, and waits until it has ended. */
        suspend fun cancelRunningAndJoin(taskId: TransferTaskId): Boolean {
            val job = running[taskId.value] ?: return true
            job.cancel()
            return com.caltania.winns.backup.archive.cancelRunningAndJoin(job)
        }

        /**
         * Cancels the jobs of [cancel] and waits for them and for the committing jobs of
         * [awaitCommit], which are left to finish.
         */
        suspend fun stopAndAwaitForAccountBoundary(
            cancel: Set<TransferTaskId>,
            awaitCommit: Set<TransferTaskId>,
        ): Boolean {
            cancel.forEach { running[it.value]?.cancel() }
            val watched = (cancel + awaitCommit).mapNotNull { id -> running[id.value]?.let { id to it } }.toMap()
            return joinWatchedJobs(watched)
        }
    }
}
