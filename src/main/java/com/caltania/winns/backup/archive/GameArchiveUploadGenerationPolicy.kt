/*
 * Decides whether a game archive upload or restore should reuse an existing transfer task,
 * allocate a new one, or stop as ambiguous. Both selectors keep only tasks of the matching kind
 * and game, and for restores the matching backup, whose state still owns the operation generation,
 * then branch on how many remain.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.model.GameId

internal fun selectPendingUploadTask(
    records: List<TransferTask>,
    gameId: GameId,
): PendingUploadTaskSelection {
    val candidates = records.filter { record ->
        record.kind == TransferTaskKind.GAME_ARCHIVE_UPLOAD &&
            record.gameId == gameId &&
            record.ownsOperationGeneration
    }

    // Two or more live matches give Ambiguous rather than picking one, so two open uploads for the
    // same game leave the choice to the caller.
    return when (candidates.size) {
        0 -> PendingUploadTaskSelection.Allocate
        1 -> PendingUploadTaskSelection.Reuse(candidates.single())
        else -> PendingUploadTaskSelection.Ambiguous
    }
}

internal fun selectPendingRestoreTask(
    candidates: List<PendingRestoreTaskCandidate>,
    gameId: GameId,
    backupId: BackupId,
): PendingRestoreTaskSelection {
    // The backup id comes from the candidate wrapper, not the task, so restores of one game to
    // different backups count separately.
    val matching = candidates.filter { candidate ->
        val task = candidate.task
        task.kind == TransferTaskKind.GAME_ARCHIVE_RESTORE &&
            task.gameId == gameId &&
            candidate.backupId == backupId &&
            task.ownsOperationGeneration
    }

    return when (matching.size) {
        0 -> PendingRestoreTaskSelection.Allocate
        1 -> PendingRestoreTaskSelection.Reuse(matching.single().task)
        else -> PendingRestoreTaskSelection.Ambiguous
    }
}

// A task keeps its operation generation until it is cancelled or has succeeded.
internal val TransferTask.ownsOperationGeneration: Boolean
    get() = when (state) {
        is TransferTaskState.Cancelled,
        is TransferTaskState.Succeeded,
        -> false
        else -> true
    }
