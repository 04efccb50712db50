/*
 * Runs one queued game-archive transfer inside a coroutine, holding an upload or a download mutex
 * so that tasks of the same direction run one at a time. It posts an ongoing notification, then
 * either runs a task whose id has the baidu-user- prefix or resumes a prepared task from the
 * backup services. Success, rejection, a storage shortage and any other error each lead to a
 * recorded state, a result notification, or both, for the same task id.
 */
package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpaceRequiredException
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.feature.backup.BackupIssue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.enqueueInServiceJob(taskId: String, service: GameArchiveTransferService) {
    // A task counts as an upload only when its id lacks the baidu-user- prefix and the repository
    // read is Found with kind GAME_ARCHIVE_UPLOAD; a missing record or any other read result takes
    // the download path.
    val uploadBackupTask = !taskId.startsWith("baidu-user-") &&
        (service.backupServices.tasks.read(TransferTaskId(taskId)) as? RepositoryRead.Found<TransferTask>)?.value?.kind ==
        TransferTaskKind.GAME_ARCHIVE_UPLOAD
    val exclusiveMutex = if (uploadBackupTask) service.uploadTransferMutex else service.downloadTransferMutex
    // Tasks that share a mutex wait here in turn, while an upload and a download hold different
    // mutexes and can overlap.
    exclusiveMutex.withLock {
        val notificationId = if (uploadBackupTask) 18421 else 18420
        val title = if (uploadBackupTask) "正在上传云端游戏数据" else "正在传输云端游戏数据"
        service.notificationManager.notify(notificationId, service.activeNotification(title))
        try {
            when (val result = if (taskId.startsWith("baidu-user-")) {
                service.executeBaiduUserTask(taskId)
            } else {
                service.backupServices.resumePreparedTask(taskId)
            }) {
                is GameArchiveTaskExecutionResult.Succeeded -> {
                    // The task's storage-space record is cleared only on success.
                    TaskStorageSpace(service).clear(taskId)
                    service.notifyResult(taskId, if (uploadBackupTask) "云端游戏上传已完成" else "云端游戏传输已完成")
                }

                is GameArchiveTaskExecutionResult.Rejected -> {
                    service.notifyResult(
                        taskId,
                        if (result.issue == BackupIssue.RESTORE_LAUNCH_BINDING_REQUIRED) {
                            "游戏文件已恢复，请在 winNS 绑定启动入口"
                        } else {
                            "云端游戏传输需要处理，请打开 winNS 查看"
                        },
                    )
                }
            }
        } catch (error: CancellationException) {
            // This is rethrown first so that cancelling the coroutine is not caught by the general
            // Exception branch and recorded as a transfer failure.
            throw error
        } catch (error: StorageSpaceRequiredException) {
            service.recordSpaceRequired(taskId, error)
        } catch (error: Exception) {
            // Baidu user tasks record the failure through their own executor; prepared
            // runner tasks record it in the backup services.
            if (taskId.startsWith("baidu-user-")) {
                service.recordBaiduUserTaskFailure(taskId, error)
                service.notifyResult(
                    taskId,
                    if (service.isMembershipTransferFailure(error)) {
                        "会员权益未开通或已到期，下载进度已保留；请到会员中心核对后重试"
                    } else {
                        "云端游戏传输中断，请打开 winNS 重试"
                    },
                )
            } else {
                service.backupServices.recordRunnerFailure(taskId)
                service.notifyResult(taskId, "云端游戏传输中断，请打开 winNS 重试")
            }
        } finally {
            // Only the upload notification id is cancelled here, on every exit path including
            // cancellation.
            if (uploadBackupTask) service.notificationManager.cancel(18421)
        }
    }
}
