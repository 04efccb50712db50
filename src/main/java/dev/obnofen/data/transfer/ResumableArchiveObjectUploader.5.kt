package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpointRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.RemoteArchiveObject

/**
 * Every checkpoint write after the first is conditional on the previous revision, and addExact
 * throws at Long.MAX_VALUE instead of wrapping.
 */
class ResumableArchiveObjectUploader internal constructor(
    private val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    private val observer: ArchiveTransferProgressObserver,
    private val nowEpochMillis: () -> Long
) {

    private suspend fun persistProviderSession(
        request: ResumableArchiveUploadRequest,
        current: ArchiveObjectTransferCheckpoint,
        sessionId: String,
        phase: ArchiveObjectTransferPhase,
        advanced: ArchiveObjectTransferCheckpoint? = null
    ): CheckpointResult {
        // The session is checkpointed with the provider before anything is stored locally. On a
        // provider failure, the local checkpoint is left unchanged and the failure's own retryable
        // flag is passed on.
        val saved = when (
            val result = provider.checkpointUploadSession(
                ArchiveUploadSessionCheckpointRequest(
                    context = request.context,
                    scope = request.scope,
                    sessionId = sessionId
                )
            )
        ) {
            is ProviderCallResult.Success -> result.value
            is ProviderCallResult.Failure -> {
                return CheckpointResult.Error(
                    code = ArchiveTransferFailureCode.PROVIDER,
                    retryable = result.failure.retryable,
                    providerFailure = result.failure
                )
            }
        }
        // Without an already advanced checkpoint, move the current one to the new phase.
        val base = advanced ?: current.copy(
            phase = phase,
            revision = Math.addExact(current.revision, 1L),
            updatedAtEpochMillis = nowEpochMillis()
        )
        // The expected revision is always current.revision, even when the caller passes an
        // advanced checkpoint. A writer that moved the checkpoint in the meantime therefore gets a
        // conflict instead of being overwritten.
        return storeNext(
            current = current,
            next = base.copy(
                providerCheckpoint = saved
            )
        )
    }

    private suspend fun finishUpload(
        current: ArchiveObjectTransferCheckpoint,
        remote: RemoteArchiveObject,
        unitDigests: List<ArchiveObjectDigest>
    ): ResumableArchiveObjectResult {
        // Success sets uploaded and verified bytes to the full object size. For example, with
        // sizeBytes 4096 both become 4096.
        val stored = storeNext(
            current = current,
            next = current.copy(
                phase = ArchiveObjectTransferPhase.SUCCEEDED,
                uploadedBytes = current.sizeBytes,
                verifiedBytes = current.sizeBytes,
                unitDigests = unitDigests,
                providerObject = remote,
                revision = Math.addExact(current.revision, 1L),
                updatedAtEpochMillis = nowEpochMillis()
            )
        )
        // If the final checkpoint cannot be stored, the result is a failure even though the remote
        // object exists.
        return when (stored) {
            is CheckpointResult.Ok -> ResumableArchiveObjectResult.Verified(
                remote = remote,
                checkpoint = stored.checkpoint
            )
            is CheckpointResult.Error -> failed(
                code = stored.code,
                retryable = stored.retryable,
                providerFailure = stored.providerFailure
            )
        }
    }

    /**
     * No expected revision is passed here, unlike storeNext, which always checks the current one.
     */
    private suspend fun storeNew(checkpoint: ArchiveObjectTransferCheckpoint): CheckpointResult =
        store(checkpoint = checkpoint, expectedRevision = null)

    private suspend fun storeNext(
        current: ArchiveObjectTransferCheckpoint,
        next: ArchiveObjectTransferCheckpoint
    ): CheckpointResult = store(
        checkpoint = next,
        expectedRevision = current.revision
    )

    private suspend fun store(
        checkpoint: ArchiveObjectTransferCheckpoint,
        expectedRevision: Long?
    ): CheckpointResult {
        // Conflict and Unavailable are retryable. Rejected maps to a corrupt checkpoint and is not
        // retryable.
        return when (val result = checkpoints.store(checkpoint, expectedRevision)) {
            is ArchiveTransferCheckpointWrite.Stored -> {
                // Observer failures must not fail a checkpoint that is already stored.
                runCatching { observer.checkpointStored(result.checkpoint) }
                CheckpointResult.Ok(result.checkpoint)
            }
            is ArchiveTransferCheckpointWrite.Conflict -> CheckpointResult.Error(
                code = ArchiveTransferFailureCode.CHECKPOINT_CONFLICT,
                retryable = true
            )
            ArchiveTransferCheckpointWrite.Rejected -> CheckpointResult.Error(
                code = ArchiveTransferFailureCode.CHECKPOINT_CORRUPT,
                retryable = false
            )
            ArchiveTransferCheckpointWrite.Unavailable -> CheckpointResult.Error(
                code = ArchiveTransferFailureCode.CHECKPOINT_UNAVAILABLE,
                retryable = true
            )
        }
    }

    private fun providerFailure(failure: ProviderFailure): ResumableArchiveObjectResult.Failed =
        failed(
            code = ArchiveTransferFailureCode.PROVIDER,
            retryable = failure.retryable,
            providerFailure = failure
        )

    private sealed interface CommitReconciliation {
        data class Found(val remote: RemoteArchiveObject) : CommitReconciliation
        data class Unconfirmed(val failure: ProviderFailure) : CommitReconciliation
    }
}
