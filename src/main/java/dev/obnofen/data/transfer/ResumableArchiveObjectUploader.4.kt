package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject

class ResumableArchiveObjectUploader(
    private val provider: GameArchiveProviderPort,
    private val checkpointStore: ArchiveObjectCheckpointStorePort,
    private val encoder: ArchiveObjectEncoderPort,
    private val decoder: ArchiveObjectDecoderPort,
    private val paths: ArchiveTransferPathProviderPort,
    private val nowEpochMillis: () -> Long,
    private val stagingCache: ArchiveTransferStagingCachePort? = null,
    private val encryptionGate: ArchiveEncryptionGate = ArchiveEncryptionGate { null },
    private val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver {},
    private val onRemoteReadbackStarted: (() -> Unit)? = null,
    private val readbackMaximumWindow: Int =
        dev.obnofen.core.backup.ArchiveObjectFormat.DEFAULT_PLAINTEXT_CHUNK_BYTES,
    private val readbackSpools: ArchiveReadbackSpoolPort = JvmArchiveReadbackSpoolStore(),
) {
    private suspend fun verifyCommittedUpload(
        request: ResumableArchiveUploadRequest,
        current: ArchiveObjectTransferCheckpoint,
        committed: RemoteArchiveObject,
        parts: List<ArchivePartDescriptor>,
        limits: UploadLimits,
    ): ResumableArchiveObjectResult {
        // Size and key must match the request exactly. A null remote hash skips only the hash
        // comparison, so the readback below still checks the content.
        if (
            committed.objectKey != request.objectKey ||
            committed.sizeBytes != request.source.sizeBytes ||
            (committed.sha256 != null && committed.sha256 != request.source.sha256)
        ) {
            return ArchiveTransferFailureCode.INTEGRITY_FAILED.failed()
        }
        // The VERIFYING checkpoint with the committed remote is stored before any readback. The
        // commit is then durable even if verification is cut short.
        val provisional =
            current.copy(
                durableRemote = committed,
                phase = ArchiveObjectTransferPhase.VERIFYING,
                revision = Math.addExact(current.revision, 1L),
                updatedAtEpochMillis = nowEpochMillis(),
            )
        // If the checkpoint cannot be stored, the upload fails with the store's retryable flag and
        // no readback is attempted.
        val verifying =
            when (val stored = storeNext(current, provisional)) {
                is CheckpointResult.Ok -> stored.checkpoint
                is CheckpointResult.Error -> return stored.code.failed(stored.retryable)
            }
        return when (
            val verification =
                timedReadback(
                    provider = provider,
                    context = request.context,
                    scope = request.scope,
                    remote = committed,
                    sha256 = request.source.sha256,
                    rangeBytes = limits.rangeBytes,
                    archiveObject = request.archiveObject,
                    decoder = request.decoder,
                    taskId = request.taskId,
                )
        ) {
            is RemoteVerification.Verified ->
                finishUpload(verifying, verification.remote, parts.map { it.sha256 })
            is RemoteVerification.ProviderError -> providerFailure(verification.failure)
            // A content mismatch on readback fails the same way as a metadata mismatch.
            RemoteVerification.IntegrityError -> ArchiveTransferFailureCode.INTEGRITY_FAILED.failed()
        }
    }

    private suspend fun timedReadback(
        provider: GameArchiveProviderPort,
        context: ProviderRequestContext,
        scope: ProviderArchiveScope,
        remote: RemoteArchiveObject,
        sha256: Sha256Digest,
        rangeBytes: Long,
        archiveObject: ArchiveObject,
        decoder: ArchiveObjectDecoderPort,
        taskId: String,
    ): RemoteVerification {
        // A failing start hook must not stop verification.
        runCatching { onRemoteReadbackStarted?.invoke() }
        val start = System.nanoTime()
        return try {
            verifyRemoteReadback(
                provider,
                context,
                scope,
                remote,
                sha256,
                rangeBytes,
                archiveObject,
                decoder,
                readbackMaximumWindow,
                readbackSpools,
                ArchiveReadbackSpoolRequest(taskId, scope, remote, sha256),
            )
        } finally {
            // This runs in finally, so timing is reported on failure and cancellation too. The
            // byte count is always the full remote size.
            reportTiming(ArchiveTransferTimingStage.REMOTE_READBACK, remote.sizeBytes, start)
        }
    }

    // Duration is clamped at zero and truncated to whole milliseconds. For example, 2_999_999 ns
    // is recorded as 2 ms.
    private fun reportTiming(
        stage: ArchiveTransferTimingStage,
        bytes: Long,
        startedNanos: Long,
    ) {
        // Observer exceptions are swallowed. Otherwise one thrown from the finally block would
        // replace the readback result or its original exception.
        runCatching {
            timingObserver.recorded(
                ArchiveTransferTimingEvent(
                    stage = stage,
                    bytes = bytes,
                    durationMs = ((System.nanoTime() - startedNanos).coerceAtLeast(0L) / 1_000_000L),
                ),
            )
        }
    }

}
