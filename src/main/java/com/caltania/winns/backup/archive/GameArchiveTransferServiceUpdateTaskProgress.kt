/*
 * Writes a progress snapshot for an active task through the service's revision-checked update. The
 * stage and checkpoint are replaced directly rather than through a TransferCommand. Tasks that are
 * not active come back unchanged, which updateTaskInRepository counts as success without a write.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskState

internal suspend fun updateTaskProgress(
    service: GameArchiveTransferService,
    taskId: TransferTaskId,
    progress: Float,
    confirmedBytes: Long,
    totalBytes: Long,
) {
    service.updateTaskInRepository(taskId) { current ->
        if (current.state !is TransferTaskState.Active) return@updateTaskInRepository current
        // Example: progress 0.8 sets COMMITTING and 0.5 sets TRANSFERRING; confirmedBytes is
        // overwritten while confirmedObjects carries over.
        val stage = if (progress >= 0.72f) TransferStage.COMMITTING
        else TransferStage.TRANSFERRING
        val generation = current.checkpoint.generation + 1L
        current.copy(
            state = TransferTaskState.Active(stage),
            revision = current.revision + 1,
            checkpoint = TransferCheckpoint(
                generation = generation,
                confirmedBytes = confirmedBytes,
                confirmedObjects = current.checkpoint.confirmedObjects,
            ),
        )
    }
}
