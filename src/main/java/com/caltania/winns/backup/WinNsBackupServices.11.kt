package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveTaskExecutionResult
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices

class WinNsBackupServices : BackupServices {

    internal suspend fun resumePreparedTask(taskId: String): GameArchiveTaskExecutionResult {
        // A membership issue rejects the task before any access inspection, and is recorded as a
        // retryable provider failure.
        val issue = membershipIssue()
        if (issue != null) {
            // Recording is skipped when no settlement bundle exists, but the rejection is still
            // returned.
            scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
                taskId = taskId,
                code = TransferFailureCode.PROVIDER_RETRYABLE,
                retryable = true,
            )
            return GameArchiveTaskExecutionResult.Rejected(taskId = taskId, issue = issue)
        }
        val apiKeyPresent = "YOUR_BAIDU_API_KEY".isNotBlank()
        val inspection = inspectBaiduArchiveAccess(
            apiKeyPresent = apiKeyPresent,
            interactive = true,
        )
        // With no connection, the task is rejected, and the failure is recorded using the issue's
        // mapped code and retryable flag. If inspection gives no issue,
        // GAME_ARCHIVE_TRANSFER_UNAVAILABLE is used.
        val connected = inspection.connection ?: run {
            val failureIssue = inspection.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            val mapped = failureIssue.toExecutionFailure()
            scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
                taskId = taskId,
                code = mapped.first,
                retryable = mapped.second,
            )
            return GameArchiveTaskExecutionResult.Rejected(
                taskId = taskId,
                issue = failureIssue,
            )
        }
        // The membership check is repeated by the coordinator while the task runs.
        return connected.bundle.coordinator.resumePreparedTask(
            taskId = taskId,
            provider = paidProvider(connected.provider),
            scope = connected.scope,
            entitlementGuard = { membershipIssue() },
        )
    }

    /**
     * Runner failures are always recorded as retryable IO failures.
     */
    internal suspend fun recordRunnerFailure(taskId: String) {
        scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
            taskId = taskId,
            code = TransferFailureCode.IO,
            retryable = true,
        )
    }

}
