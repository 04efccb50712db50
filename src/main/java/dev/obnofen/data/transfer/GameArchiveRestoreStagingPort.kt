package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId

interface GameArchiveRestoreStagingPort {
    suspend fun open(request: ArchiveRestoreStagingRequest): Result<LocalArchiveSource, RedactedTransferFailure>
    suspend fun tryReservePrefetch(request: ArchiveRestoreStagingRequest, budget: GameArchiveMaterializationSpaceBudget): Result<Unit, RedactedTransferFailure>
    /**
     * discard and cleanupTask return nothing, so a failed cleanup cannot reach the caller.
     */
    suspend fun discard(request: ArchiveRestoreStagingRequest)
    suspend fun cleanupTask(taskId: TransferTaskId)
}
