/*
 * Reports whether an archive task was prepared, giving its id, or rejected with the issue found.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.feature.backup.BackupIssue

sealed interface GameArchiveTaskPreparationResult {
    data class Prepared(val taskId: TransferTaskId) : GameArchiveTaskPreparationResult
    data class Rejected(val issue: BackupIssue) : GameArchiveTaskPreparationResult
}
