/*
 * Works out backup-screen permissions from BackupUiState: why OSS save actions or archive uploads
 * are blocked, whether the upload entry can be pressed, and which task controls to offer.
 * archiveUploadEntryEnabled builds on gameArchiveUploadIssue and adds checks that no other
 * operation is in flight. taskActions asks the task itself which commands it would accept.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.CancelDisposition
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTransition

internal fun BackupUiState.ossSaveActionIssue(): BackupIssue? {
    val ossSave = capabilities?.ossSave
    if (ossSave?.readiness != OssSaveReadiness.READY) return BackupIssue.OSS_ACTION_UNAVAILABLE
    // Both the availability flag and a non-empty candidate list are needed, and a null result
    // means the action is allowed.
    return if (ossSaveCandidatesAvailable && ossSaveCandidates.isNotEmpty()) null else BackupIssue.OSS_ACTION_UNAVAILABLE
}

internal fun BackupUiState.archiveUploadEntryEnabled(): Boolean =
    !loading &&
        gameArchiveUploadIssue() == null &&
        controllingTask == null &&
        controllingArchiveGameId == null &&
        requestingArchiveUploadGameId == null &&
        ossSaveOperationGameId == null &&
        !accountOperationInFlight &&
        !baiduAuthorizationInFlight &&
        !deletingBaiduUserFile

internal fun BackupUiState.gameArchiveUploadIssue(): BackupIssue? {
    val current = capabilities ?: return BackupIssue.STATUS_UNAVAILABLE
    if (current.winnsAccount.status != WinnsAccountStatus.SIGNED_IN) {
        return BackupIssue.WINNS_LOGIN_REQUIRED
    }
    // Checks run in order: capabilities, then Winns sign-in, then the Baidu account state, and the
    // first failure is reported. For example, a signed-out Winns account is reported even when the
    // Baidu authorization has also expired.
    return when (current.baidu.account) {
        BackupAccountState.REAUTHORIZATION_REQUIRED -> BackupIssue.BAIDU_AUTHORIZATION_EXPIRED
        BackupAccountState.NOT_CONNECTED -> when (current.baidu.connectRequirement) {
            BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
            BaiduConnectRequirement.APP_REVIEW_REQUIRED -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
            BaiduConnectRequirement.BROKER_UNAVAILABLE -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
            BaiduConnectRequirement.READY -> BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED
        }
        BackupAccountState.CONNECTED -> {
            if (!current.taskExecutorAvailable) return BackupIssue.EXECUTOR_UNAVAILABLE
            if (!current.baidu.archiveTransferAvailable) return BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            if (!localGameArchiveCandidatesAvailable) return BackupIssue.LOCAL_GAME_LIBRARY_UNAVAILABLE
            null
        }
    }
}

internal fun taskActions(task: TransferTask, executorAvailable: Boolean): Set<BackupTaskAction> {
    // With no executor, no action is offered, whatever state the task is in.
    if (!executorAvailable) return emptySet()
    return buildSet {
        BackupTaskAction.entries.forEach { action ->
            val command = when (action) {
                BackupTaskAction.PAUSE -> TransferCommand.Pause
                BackupTaskAction.RESUME -> TransferCommand.Resume
                BackupTaskAction.RETRY -> TransferCommand.Retry
                BackupTaskAction.CANCEL -> TransferCommand.Cancel(CancelDisposition.KEEP_PROGRESS)
            }
            // Each command is tried on the task at its own updatedAtEpochMillis, and an action is
            // kept only when that transition comes back Accepted. The returned transition is only
            // inspected here.
            if (task.apply(command, task.updatedAtEpochMillis) is TransferTransition.Accepted) add(action)
        }
    }
}
