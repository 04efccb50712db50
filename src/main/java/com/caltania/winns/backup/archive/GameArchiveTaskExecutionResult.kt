/*
 * Reports how running an archive task ended; a rejection carries the issue and, when known, the
 * task id.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.feature.backup.BackupIssue

sealed interface GameArchiveTaskExecutionResult {
    data class Succeeded(val taskId: TransferTaskId) : GameArchiveTaskExecutionResult
    data class Rejected(val taskId: TransferTaskId?, val issue: BackupIssue) : GameArchiveTaskExecutionResult
}
