/*
 * Three-way selection result: either Reuse, carrying an existing TransferTask, or the payload-free
 * Allocate or Ambiguous outcomes.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferTask

sealed interface PendingRestoreTaskSelection {
    data class Reuse(
        val task: TransferTask,
    ) : PendingRestoreTaskSelection

    data object Allocate : PendingRestoreTaskSelection

    data object Ambiguous : PendingRestoreTaskSelection
}
