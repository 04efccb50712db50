/*
 * Internal result of a checkpoint step: either the checkpoint, or an error with a code, a retry
 * flag and an optional provider failure.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ProviderFailure

internal sealed interface CheckpointResult {
    data class Ok(val checkpoint: ArchiveObjectTransferCheckpoint) : CheckpointResult

    data class Error(
        val code: ArchiveTransferFailureCode,
        val retryable: Boolean,
        val providerFailure: ProviderFailure? = null
    ) : CheckpointResult
}
