/*
 * Wraps a streaming archive provider so that precreate, part uploads, session restores and range
 * downloads run only after a cloud membership check passes. All other port members go straight to
 * the delegate through Kotlin interface delegation. Each gated method passes its delegate call as
 * a lambda to paid, which runs the check first and invokes the lambda only if the check returns
 * normally.
 */
package com.caltania.winns.membership

import dev.obnofen.core.backup.provider.ArchivePartUploadRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.ArchiveUploadBodyMemoryPort
import dev.obnofen.core.backup.provider.ArchiveUploadSessionRestoreRequest
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.core.domain.CloudMembershipGate
import java.util.concurrent.CancellationException

class MembershipArchiveProvider(
    private val delegate: StreamingGameArchiveProviderPort,
    private val gate: CloudMembershipGate
) : StreamingGameArchiveProviderPort by delegate, ArchiveUploadBodyMemoryPort {
    /**
     * Uses the delegate's copy count when it also implements the memory port; otherwise reports 2.
     */
    override val uploadPartBufferCopies: Int
        get() = (delegate as? ArchiveUploadBodyMemoryPort)?.uploadPartBufferCopies ?: 2

    override suspend fun precreate(
        request: ArchivePrecreateRequest
    ) = paid { delegate.precreate(request) }

    override suspend fun uploadPart(
        request: ArchivePartUploadRequest
    ) = paid { delegate.uploadPart(request) }

    override suspend fun restoreUploadSession(
        request: ArchiveUploadSessionRestoreRequest
    ) =
        paid { delegate.restoreUploadSession(request) }

    override suspend fun downloadRange(
        request: ArchiveRangeDownloadRequest
    ): ProviderCallResult<ArchiveRangeDownloadReceipt> = paid { delegate.downloadRange(request) }

    override suspend fun downloadRangeStreaming(
        request: ArchiveRangeDownloadRequest
    ) =
        paid { delegate.downloadRangeStreaming(request) }

    // Only a failed membership check maps to SERVICE_UNAVAILABLE; errors from the action propagate.
    private suspend fun <T> paid(action: suspend () -> ProviderCallResult<T>):
        ProviderCallResult<T> {
        try {
            // Any exception from the check ends the call here, before the delegate is touched.
            gate.requireCloud()
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation still cancels the caller rather than
            // becoming a retryable failure result.
            throw cancelled
        } catch (_: Exception) {
            // Marked retryable, so callers may try the same request again once membership can be
            // confirmed.
            return ProviderCallResult.Failure(
                ProviderFailure(
                    ProviderFailureCode.SERVICE_UNAVAILABLE,
                    retryable = true
                )
            )
        }
        // Returns the delegate's own result, success or failure, unchanged.
        return action()
    }
}
