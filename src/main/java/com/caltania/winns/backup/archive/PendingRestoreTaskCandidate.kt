/*
 * Pairs a transfer task with a backup identifier as one value.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.task.TransferTask

data class PendingRestoreTaskCandidate(
    val task: TransferTask,
    val backupId: BackupId,
)
