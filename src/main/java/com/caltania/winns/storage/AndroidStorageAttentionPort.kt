/*
 * Implements StorageAttentionPort by combining per-task space requests from TaskStorageSpace with
 * the task repository, cleanup from ManagedCacheStore, and prompt timestamps kept in private
 * shared preferences. pending() stores each still-waiting task's volume path in knownVolumes, and
 * preview() and clean() look that path up. So pending() must report a task before either is called
 * with its id. resume() rechecks space, then chooses RESUME or RETRY from the task's state.
 */
package com.caltania.winns.storage

import android.content.Context

import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.runtime.session.RuntimeSessionLeaseManager

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.feature.backup.BackupTaskAction
import dev.obnofen.feature.backup.BackupTaskControlResult

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

internal class AndroidStorageAttentionPort(
    context: Context,
    private val services: WinNsBackupServices,
) : StorageAttentionPort {
    private val app = context.applicationContext
    private val spaces = TaskStorageSpace(app)
    private val cache = ManagedCacheStore(app)
    private val preferences = app.getSharedPreferences("storage-attention-v1", Context.MODE_PRIVATE)
    private val knownVolumes = ConcurrentHashMap<String, Path>()
    /**
     * Both change streams are reduced to Unit, so collectors learn only that something changed,
     * not which source changed.
     */
    override val changes: Flow<Unit> = merge(spaces.notifications, cache.changes).map { }

    override suspend fun pending(): List<StorageAttentionNeed> =
        spaces.pendingRequests().mapNotNull { request ->
            val task = (services.tasks.read(TransferTaskId(request.taskId)) as? RepositoryRead.Found<TransferTask>)?.value
                ?: return@mapNotNull null
            // Requests are dropped if their task is missing from the repository or no longer waits
            // on local space.
            if (!task.state.waitingForLocalSpace()) return@mapNotNull null
            // A volume is recorded only for tasks that are reported, so volume() succeeds only for
            // those ids.
            knownVolumes[request.taskId] = request.volumePath
            StorageAttentionNeed(request.taskId, request.title, request.requiredBytes, request.availableBytes)
        }

    /**
     * A null task id passes a null volume to the cache. A non-null id that pending() never
     * reported throws.
     */
    override suspend fun preview(taskId: String?) = cache.preview(volume(taskId))

    override suspend fun clean(taskId: String?) = cache.clean(volume(taskId))

    override suspend fun keepInstallers() {
        cache.keepCompletedInstallers()
    }

    override suspend fun dismiss(taskId: String) = spaces.dismiss(taskId)

    override suspend fun recheck(taskId: String) = spaces.recheck(taskId)

    override suspend fun resume(taskId: String): Boolean {
        // A failed space recheck returns false before the task is even read.
        if (!spaces.recheck(taskId)) return false
        val id = TransferTaskId(taskId)
        val task = (services.tasks.read(id) as? RepositoryRead.Found<TransferTask>)?.value ?: return false
        val action = when (val state = task.state) {
            is TransferTaskState.Waiting -> {
                if (state.reason != TransferWaitReason.SPACE) return false
                BackupTaskAction.RESUME
            }

            is TransferTaskState.FailedActionRequired -> {
                if (state.code != TransferFailureCode.SPACE_REQUIRED || !state.retryable) return false
                BackupTaskAction.RETRY
            }

            else -> return false
        }
        // The action is sent with the revision just read, and any result other than Acknowledged
        // yields false.
        return services.controlTask(id, task.revision, action) is BackupTaskControlResult.Acknowledged
    }

    /**
     * Returns 0 when no prompt has been recorded under this key.
     */
    override fun lastPromptAt(key: String): Long = preferences.getLong(key, 0L)

    override fun recordPrompt(key: String, now: Long) {
        preferences.edit().putLong(key, now).apply()
    }

    override fun runtimeActive(): Boolean = RuntimeSessionLeaseManager.isSessionActive()

    private fun TransferTaskState.waitingForLocalSpace(): Boolean =
        when (this) {
            is TransferTaskState.Waiting -> reason == TransferWaitReason.SPACE
            is TransferTaskState.FailedActionRequired ->
                code == TransferFailureCode.SPACE_REQUIRED && retryable
            else -> false
        }

    private fun volume(taskId: String?): Path? = taskId?.let {
        requireNotNull(knownVolumes[it]) { "Task storage volume was not verified" }
    }
}
