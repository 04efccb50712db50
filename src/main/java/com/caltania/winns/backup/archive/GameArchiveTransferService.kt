package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState

/**
 * Only upload or restore archive tasks that are Queued or Active are recoverable.
 */
fun isRecoverableGameArchiveTask(task: TransferTask): Boolean =
    task.kind in setOf(TransferTaskKind.GAME_ARCHIVE_UPLOAD, TransferTaskKind.GAME_ARCHIVE_RESTORE) &&
        (task.state == TransferTaskState.Queued || task.state is TransferTaskState.Active)

/**
 * Same state test as above, without checking the kind.
 */
fun isBaiduUserTaskRunnable(state: TransferTaskState): Boolean =
    state == TransferTaskState.Queued || state is TransferTaskState.Active
