/*
 * Results of preparing an archive task. Only Ready carries a TransferTask, and the other four
 * cases are object results with no task attached.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferTask

sealed interface ArchiveTaskPreparation {
    data object NotRunnable : ArchiveTaskPreparation
    data object AlreadySucceeded : ArchiveTaskPreparation
    data object IdentityMismatch : ArchiveTaskPreparation
    data object StorageUnavailable : ArchiveTaskPreparation
    data class Ready(val task: TransferTask) : ArchiveTaskPreparation
}
