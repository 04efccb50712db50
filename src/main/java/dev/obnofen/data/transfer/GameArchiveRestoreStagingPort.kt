/*
 * Manages the staged bytes of a restore for each staging request: a resumable write target, an
 * optional prefetch lease bounded by the materialization space budget, and removal for one request
 * or for a whole task.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId

interface GameArchiveRestoreStagingPort {
    suspend fun open(request: ArchiveRestoreStagingRequest): ResumableArchiveByteTarget
    /**
     * A null result means that no lease was granted.
     */
    suspend fun tryReservePrefetch(request: ArchiveRestoreStagingRequest, materializationBudget: GameArchiveMaterializationSpaceBudget): ArchiveRestorePrefetchLease?
    /**
     * discard and cleanupTask report whether the staged files are gone.
     */
    suspend fun discard(request: ArchiveRestoreStagingRequest): Boolean
    suspend fun cleanupTask(restoreTaskId: TransferTaskId): Boolean
}
