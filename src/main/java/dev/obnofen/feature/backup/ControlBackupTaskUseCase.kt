/*
 * Checks that the task offers the action before sending its id and revision to the backup
 * services, and turns failures into a rejection result.
 */
package dev.obnofen.feature.backup

import java.util.concurrent.CancellationException

/** Applies an action only when the task currently offers it. */
class ControlBackupTaskUseCase(private val services: BackupServices) {
    /**
     * Cancellation is rethrown so the caller's coroutine still cancels; any other exception
     * becomes ACTION_REJECTED.
     */
    suspend operator fun invoke(task: BackupTaskUiState, action: BackupTaskAction): BackupTaskControlResult =
        if (action !in task.availableActions) BackupTaskControlResult.Rejected(BackupIssue.EXECUTOR_UNAVAILABLE)
        else try { services.controlTask(task.task.taskId, task.task.revision, action) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { BackupTaskControlResult.Rejected(BackupIssue.ACTION_REJECTED) }
}
