package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.GameArchiveTaskControlResult
import com.caltania.winns.backup.archive.GameArchiveTransferService
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.CancelDisposition
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.BackupTaskAction
import dev.obnofen.feature.backup.BackupTaskControlResult

class WinNsBackupServices(
    context: Context,
) : BackupServices {
    /**
     * Holding the application context keeps an Activity passed in from being retained.
     */
    private val appContext =
        context.applicationContext

    // Checks membership for resume and retry, applies the matching transfer command through the
    // task controller (retrying once with the latest revision on a stale result), then reports
    // the outcome and schedules or cancels the transfer work.
    override suspend fun controlTask(
        taskId: String,
        expectedRevision: Long,
        action: BackupTaskAction,
    ): BackupTaskControlResult {
        if (
            action == BackupTaskAction.RESUME ||
            action == BackupTaskAction.RETRY
        ) {
            // Pause and cancel skip this check, so work can still be stopped without membership.
            membershipIssue()?.let { issue ->
                return BackupTaskControlResult.Rejected(issue)
            }
        }

        val command =
            when (action) {
                BackupTaskAction.PAUSE -> {
                    TransferCommand.Pause
                }

                BackupTaskAction.RESUME -> {
                    TransferCommand.Resume
                }

                BackupTaskAction.RETRY -> {
                    TransferCommand.Retry
                }

                BackupTaskAction.CANCEL -> {
                    // Cancelling keeps the progress already transferred instead of discarding it.
                    TransferCommand.Cancel(
                        disposition =
                            CancelDisposition.KEEP_PROGRESS,
                    )
                }
            }

        // Falls back to the local controller when no scope bundle is available. The stale retry
        // below reuses this same controller.
        val controller = currentScopeBundleForCache()?.taskController
            ?: getLocalTaskController()
        var controlResult = controller.apply(
            taskId = taskId,
            expectedRevision = expectedRevision,
            command = command,
        )
        if (controlResult == GameArchiveTaskControlResult.Stale) {
            val latestRevision = getTasks()
                .read(taskId)
                .let { it as? RepositoryRead.Found }
                ?.value
                ?.revision
            // Retries at most once, with the stored revision. If the read finds no task or the
            // revision already matches, the Stale result stands and is reported as STALE_TASK.
            if (latestRevision != null && latestRevision != expectedRevision) {
                controlResult = controller.apply(
                    taskId = taskId,
                    expectedRevision = latestRevision,
                    command = command,
                )
            }
        }

        return when (controlResult) {
            is GameArchiveTaskControlResult.Accepted -> {
                when (action) {
                    BackupTaskAction.PAUSE,
                    BackupTaskAction.CANCEL,
                    -> {
                        // Reached only after the controller accepted the command, so the task
                        // state changes before the running transfer is stopped.
                        GameArchiveTransferService.cancelRunning(taskId)
                        BackupTaskControlResult.Acknowledged
                    }

                    BackupTaskAction.RESUME,
                    BackupTaskAction.RETRY,
                    -> {
                        if (GameArchiveTransferService.enqueue(appContext, taskId)) {
                            return BackupTaskControlResult.Acknowledged
                        }
                        // The accepted command is not rolled back when enqueueing fails. A
                        // retryable IO failure is recorded instead, and only when a scope bundle
                        // is present.
                        currentScopeBundleForCache()
                            ?.coordinator
                            ?.recordExecutionFailure(
                                taskId = taskId,
                                failureCode = TransferFailureCode.IO,
                                retryable = true,
                            )
                        BackupTaskControlResult.Rejected(
                            BackupIssue.ACTION_REJECTED,
                        )
                    }
                }
            }

            GameArchiveTaskControlResult.Rejected -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.ACTION_REJECTED,
                )
            }

            GameArchiveTaskControlResult.Stale -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.STALE_TASK,
                )
            }

            GameArchiveTaskControlResult.StorageUnavailable -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.TASK_STORE_UNAVAILABLE,
                )
            }
        }
    }

}
