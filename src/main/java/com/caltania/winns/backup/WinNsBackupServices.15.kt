package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.storage.ManagedCacheStore
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.data.cloudauth.BaiduAuthorizationCancelResult
import dev.obnofen.data.cloudauth.BaiduAuthorizationResumeResult
import dev.obnofen.data.cloudauth.BaiduAuthorizationStartResult
import dev.obnofen.feature.backup.BackupAccountActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.BackupTaskAction
import dev.obnofen.feature.backup.BackupTaskControlResult
import dev.obnofen.feature.backup.BaiduConnectResult
import dev.obnofen.feature.backup.ExternalAuthorizationRequest
import java.io.File

internal class WinNsBackupServices(
    private val appContext: Context,
) : BackupServices {
    override suspend fun beginBaiduAuthorization(): BaiduConnectResult {
        // Membership problems are reported before the broker check, so that issue wins even when
        // the broker is also unavailable.
        membershipIssue()?.let { return BaiduConnectResult.Rejected(it) }
        val coordinator = baiduOAuth
            ?: return BaiduConnectResult.Rejected(BackupIssue.BAIDU_BROKER_UNAVAILABLE)
        // The URI is handed over in ASCII form, so any non-ASCII characters are percent-encoded
        // before the browser gets it.
        return when (val started = coordinator.beginAuthorization()) {
            is BaiduAuthorizationStartResult.OpenBrowser -> BaiduConnectResult.OpenBrowser(
                ExternalAuthorizationRequest(started.authorizationUri().toASCIIString()),
            )
            BaiduAuthorizationStartResult.AlreadyPending -> BaiduConnectResult.Pending
            is BaiduAuthorizationStartResult.Rejected -> BaiduConnectResult.Rejected(
                started.failure.toBackupIssue(),
            )
        }
    }

    override suspend fun resumeBaiduAuthorization(): BaiduConnectResult {
        // With no coordinator there is nothing to resume, so this reports Idle rather than an
        // error.
        val coordinator = baiduOAuth ?: return BaiduConnectResult.Idle
        return when (val resumed = coordinator.pollAfterReturn()) {
            BaiduAuthorizationResumeResult.Idle -> BaiduConnectResult.Idle
            BaiduAuthorizationResumeResult.Pending -> BaiduConnectResult.Pending
            BaiduAuthorizationResumeResult.Expired -> BaiduConnectResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_EXPIRED,
            )
            BaiduAuthorizationResumeResult.Failed -> BaiduConnectResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_FAILED,
            )
            is BaiduAuthorizationResumeResult.Connected -> BaiduConnectResult.Connected
            is BaiduAuthorizationResumeResult.Rejected -> BaiduConnectResult.Rejected(
                resumed.failure.toBackupIssue(),
            )
        }
    }

    override suspend fun cancelBaiduAuthorization(): BackupAccountActionResult {
        val coordinator = baiduOAuth
            ?: return BackupAccountActionResult.Rejected(BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED)
        return when (val cancelled = coordinator.cancelAuthorization()) {
            // Having nothing pending counts as a successful cancel, the same as an actual
            // cancellation.
            BaiduAuthorizationCancelResult.Idle,
            BaiduAuthorizationCancelResult.Cancelled -> BackupAccountActionResult.Acknowledged
            BaiduAuthorizationCancelResult.TooLate -> BackupAccountActionResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED,
            )
            is BaiduAuthorizationCancelResult.Rejected -> BackupAccountActionResult.Rejected(
                cancelled.failure.toAccountIssue(BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED),
            )
        }
    }

    override suspend fun deleteTask(taskId: TransferTaskId): Boolean {
        val task = (tasks.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        // A task in the COMMITTING stage is never cancelled or removed here; deletion is refused
        // rather than interrupting the commit.
        if ((task.state as? TransferTaskState.Active)?.stage == TransferStage.COMMITTING) return false
        // Only Succeeded and Cancelled tasks skip the cancel step; any other state must have its
        // cancel acknowledged at the current revision first.
        if (task.state !is TransferTaskState.Succeeded && task.state !is TransferTaskState.Cancelled) {
            when (controlTask(taskId, task.revision, BackupTaskAction.CANCEL)) {
                is BackupTaskControlResult.Acknowledged -> Unit
                else -> return false
            }
        }
        // Cancel any running transfer of this task and wait for it before cleaning up.
        if (!GameArchiveTransferService.cancelRunningAndJoin(taskId)) return false
        // Each cleanup step below aborts the deletion on failure, and the repository record is
        // removed last, so a failed attempt leaves the task in place and the call can be repeated.
        val stagingDeleted = ManagedCacheStore(appContext).discardTask(taskId.value)
        if (!stagingDeleted) return false
        val recoveryFile = File(appContext.filesDir, "baidu_user_tasks/${taskId.value}.json")
        // A missing recovery file is fine; only a file that exists and cannot be deleted stops the
        // deletion.
        if (recoveryFile.exists() && !recoveryFile.delete()) return false
        TaskStorageSpace(appContext).clear(taskId.value)
        return tasks.delete(taskId)
    }
}
