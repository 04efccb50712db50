/*
 * Applies one command to a stored transfer task under optimistic concurrency. The caller passes
 * the revision it last saw, and the task is read and checked against it. The command is applied in
 * memory, and the result is written back only while the stored revision still matches. Each
 * outcome of the read, the transition and the write maps to one control result, so the caller
 * learns whether to refresh, give up or try later.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferTransition

class GameArchiveTaskController(
    private val repository: TransferTaskRepository,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    suspend fun apply(
        taskId: TransferTaskId,
        expectedRevision: Long,
        command: TransferCommand,
    ): GameArchiveTaskControlResult {
        // A negative revision is answered as stale before any storage read.
        if (expectedRevision !in 0..Long.MAX_VALUE) return GameArchiveTaskControlResult.Stale
        val current = when (val read = repository.read(taskId)) {
            is RepositoryRead.Found -> read.value
            RepositoryRead.Missing -> return GameArchiveTaskControlResult.Stale
            is RepositoryRead.Quarantined,
            is RepositoryRead.Unavailable,
            -> return GameArchiveTaskControlResult.StorageUnavailable
        }
        if (current.revision != expectedRevision) return GameArchiveTaskControlResult.Stale
        // The transition time never goes behind the task's last update.
        val transition = current.apply(command, maxOf(clockMillis(), current.updatedAtEpochMillis))
        val accepted = transition as? TransferTransition.Accepted ?: return GameArchiveTaskControlResult.Rejected
        // The write expects the revision that was just checked, so a change that lands between the
        // read and the store comes back as Conflict and is reported as Stale.
        return when (val store = repository.store(accepted.task, RecordExpectation.Revision(expectedRevision))) {
            is RepositoryWrite.Stored -> GameArchiveTaskControlResult.Accepted(store.value)
            is RepositoryWrite.Conflict -> GameArchiveTaskControlResult.Stale
            is RepositoryWrite.Rejected,
            is RepositoryWrite.Unavailable,
            -> GameArchiveTaskControlResult.StorageUnavailable
        }
    }
}
