package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.provider.ArchiveCommitRequest
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchiveUploadBodyMemoryPort
import dev.obnofen.core.backup.provider.ArchiveUploadSessionRestoreRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.UploadedArchivePart

import java.util.concurrent.CancellationException

/**
 * Uploads one archive object in parts with a durable checkpoint, so an interrupted transfer
 * resumes, reconciles or verifies instead of starting over.
 */
class ResumableArchiveObjectUploader internal constructor(
    private val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    private val nowEpochMillis: () -> Long,
    private val bufferBytes: Int,
    private val adaptiveUploadWindow: AdaptivePartWindow,
) {
    // Checks the request, reads or creates the saved checkpoint, finishes a committed or
    // already-stored transfer when possible, and otherwise uploads the parts in windows and commits.
    private suspend fun executeInternal(request: ResumableArchiveUploadRequest): ResumableArchiveObjectResult {
            // A checkpoint scope from another provider must never drive this one.
            if (request.scope.providerId != provider.providerId) return failed(ArchiveTransferFailureCode.CHECKPOINT_MISMATCH)
            // An empty source cannot be split into parts and is treated as a changed source.
            if (request.source.sizeBytes <= 0L) return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            val archive = request.archiveObject
            // An archive object must come with a decoder and describe exactly the stored bytes of
            // the source.
            if (archive != null) {
                if (
                    request.decoder == null ||
                    archive.storedSizeBytes != request.source.sizeBytes ||
                    archive.storedSha256 != request.source.sha256
                ) return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            }
            val capability = uploadLimits(provider)
            if (capability == null) return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
            // The source must fit in partCount parts of partBytes each. The preflight plan below
            // is checked against partCount again.
            if (request.source.sizeBytes > safeMultiply(capability.partBytes, capability.partCount)) {
                return failed(ArchiveTransferFailureCode.OBJECT_TOO_LARGE)
            }
            return try {
                val parts = preflightParts(request.source, capability, bufferBytes)
                    ?: return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
                if (parts.size > capability.partCount) {
                    return failed(ArchiveTransferFailureCode.OBJECT_TOO_LARGE)
                }
                val precreate = ArchivePrecreateRequest(
                    context = request.context,
                    objectKey = request.objectKey,
                    totalSizeBytes = request.source.sizeBytes,
                    sha256 = request.source.sha256,
                    parts = parts,
                    scope = request.scope,
                )
                // A source smaller than one part gets a single short unit. For example, partBytes
                // 8 MiB and a 3 MiB source give 3 MiB. The checkpoint is matched against this
                // value, so changing partBytes invalidates saved checkpoints.
                val unitBytes = minOf(capability.partBytes, request.source.sizeBytes)
                // Found must match this request. Corrupt fails, Unavailable fails as retryable,
                // and Missing starts a new checkpoint at unitBytes.
                val checkpoint = when (val read = checkpoints.read(request.taskId)) {
                    is ArchiveTransferCheckpointRead.Found -> {
                        if (!read.checkpoint.matches(request, unitBytes)) {
                            return failed(ArchiveTransferFailureCode.CHECKPOINT_MISMATCH)
                        }
                        read.checkpoint
                    }
                    ArchiveTransferCheckpointRead.Corrupt -> return failed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
                    ArchiveTransferCheckpointRead.Unavailable -> return failed(ArchiveTransferFailureCode.CHECKPOINT_UNAVAILABLE, retryable = true)
                    ArchiveTransferCheckpointRead.Missing -> storeNew(
                        ArchiveObjectTransferCheckpoint.upload(
                            taskId = request.taskId,
                            scope = request.scope,
                            context = request.context,
                            localBindingId = request.localBindingId,
                            objectKey = request.objectKey,
                            totalSizeBytes = request.source.sizeBytes,
                            sha256 = request.source.sha256,
                            unitSizeBytes = unitBytes,
                            updatedAtMillis = nowEpochMillis(),
                        ),
                    ).let { stored ->
                        when (stored) {
                            is CheckpointResult.Ok -> stored.checkpoint
                            is CheckpointResult.Error -> return failed(stored.code, stored.retryable)
                        }
                    }
                }
                // A finished transfer is still checked against the provider. The saved object must
                // be release-verified with the source hash, and the object at the key must be the
                // same provider object.
                if (checkpoint.phase == ArchiveObjectTransferPhase.SUCCEEDED) {
                    val persisted = checkpoint.remoteObject
                        ?: return failed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
                    val verifiedRemote = persisted.sha256
                    if (
                        !persisted.verifiedForLocalRelease ||
                        verifiedRemote == null ||
                        verifiedRemote != request.source.sha256
                    ) return failed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
                    val found = when (
                        val query = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))
                    ) {
                        is ProviderCallResult.Success -> query.value
                        is ProviderCallResult.Failure -> return providerFailure(query.failure)
                    }
                    // A missing object at the key counts as a conflict, not as a reason to upload
                    // again.
                    val current = (found as? RemoteArchiveQueryResult.Found)
                        ?: return failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                    if (!persisted.sameProviderObject(current.remoteObject)) {
                        return failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                    }
                    // Uncompressed archives rely on the saved verification. A null archiveObject
                    // does not compare equal here, so it still gets a readback.
                    if (archive?.compression == ArchiveCompression.NONE) {
                        ResumableArchiveObjectResult.Verified(persisted, checkpoint)
                    } else {
                        when (
                            val verified = timedReadback(
                                provider,
                                request.context,
                                request.scope,
                                current.remoteObject,
                                request.source.sha256,
                                capability.rangeBytes,
                                archive,
                                request.decoder,
                                request.taskId,
                            )
                        ) {
                            is RemoteVerification.Verified -> ResumableArchiveObjectResult.Verified(verified.remote, checkpoint)
                            is RemoteVerification.ProviderError -> providerFailure(verified.failure)
                            RemoteVerification.IntegrityError -> failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                        }
                    }
                } else if (checkpoint.phase == ArchiveObjectTransferPhase.COMMITTING) {
                    when (val reconciled = reconcileCommit(request)) {
                        is CommitReconciliation.Found -> verifyCommittedUpload(
                            request,
                            checkpoint,
                            reconciled.remote,
                            parts,
                            capability,
                        )
                        is CommitReconciliation.Unconfirmed -> providerFailure(reconciled.failure)
                    }
                } else {
                    val found = when (
                        val query = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))
                    ) {
                        is ProviderCallResult.Success -> query.value
                        is ProviderCallResult.Failure -> return providerFailure(query.failure)
                    }
                    // An object already at the key is adopted only if its size matches and its
                    // readback verifies. Then the checkpoint is finished without uploading.
                    if (found is RemoteArchiveQueryResult.Found) {
                        if (found.remoteObject.sizeBytes != request.source.sizeBytes) {
                            failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                        } else {
                            when (
                                val verified = timedReadback(
                                    provider,
                                    request.context,
                                    request.scope,
                                    found.remoteObject,
                                    request.source.sha256,
                                    capability.rangeBytes,
                                    archive,
                                    request.decoder,
                                    request.taskId,
                                )
                            ) {
                                is RemoteVerification.Verified -> {
                                    finishUpload(checkpoint, verified.remote, parts.map(ArchivePartDescriptor::sha256))
                                }
                                is RemoteVerification.ProviderError -> providerFailure(verified.failure)
                                RemoteVerification.IntegrityError -> failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                            }
                        }
                    } else {
                        // Providers that do not state their buffer copies count as 2. Each part
                        // body may be held that many times at once, so unitBytes times copies must
                        // fit MAX_BODY_BYTES. For example, an 8 MiB unit with 2 copies reserves 16
                        // MiB.
                        val bodyOwnerCopies = (provider as? ArchiveUploadBodyMemoryPort)?.uploadPartBufferCopies ?: 2
                        if (bodyOwnerCopies !in 1..4) {
                            return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
                        }
                        val reserved = safeMultiply(unitBytes, bodyOwnerCopies.toLong())
                        if (reserved > ArchiveTransferRequestBudget.MAX_BODY_BYTES) {
                            return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
                        }
                        // Use the session saved in the checkpoint if there is one. Otherwise open
                        // a new one.
                        val restored = checkpoint.uploadSession
                        val precreated = if (restored == null) {
                            when (val created = provider.precreate(precreate)) {
                                is ProviderCallResult.Success -> created.value
                                is ProviderCallResult.Failure -> return providerFailure(created.failure)
                            }
                        } else {
                            when (
                                val resumed = provider.restoreUploadSession(
                                    ArchiveUploadSessionRestoreRequest(
                                        request.context,
                                        request.scope,
                                        precreate,
                                        restored,
                                    ),
                                )
                            ) {
                                is ProviderCallResult.Success -> resumed.value
                                is ProviderCallResult.Failure -> return providerFailure(resumed.failure)
                            }
                        }
                        // The session must describe the same plan as the local parts. Required
                        // part numbers are zero-based indices into parts.
                        if (precreated.totalPartCount != parts.size) {
                            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                        }
                        if (precreated.requiredPartNumbers.any { it !in parts.indices }) {
                            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                        }
                        val uploadToken = precreated.uploadToken
                        // The upload token is saved with phase TRANSFERRING before any part is
                        // sent, so a later run restores this session through restoreUploadSession
                        // instead of precreating a new one.
                        val sessionForced = persistProviderSession(
                            request,
                            checkpoint,
                            uploadToken,
                            ArchiveObjectTransferPhase.TRANSFERRING,
                        ).let { saved ->
                            when (saved) {
                                is CheckpointResult.Ok -> saved.checkpoint
                                is CheckpointResult.Error -> return failed(saved.code, saved.retryable)
                            }
                        }
                        val receipts = arrayOfNulls<UploadedArchivePart>(parts.size)
                        var intervalStart = 0
                        var current = sessionForced
                        val retry = adaptiveUploadWindow
                        while (intervalStart < parts.size) {
                            // Parts go in windows of ARCHIVE_PART_CHECKPOINT_INTERVAL. For
                            // example, 70 parts run as [0,32), [32,64) and [64,70), with a
                            // checkpoint between windows.
                            val requestedEnd = minOf(parts.size, intervalStart + ARCHIVE_PART_CHECKPOINT_INTERVAL)
                            val started = System.nanoTime()
                            val intervalFailure = uploadPartInterval(
                                request,
                                uploadToken,
                                parts,
                                receipts,
                                intervalStart,
                                requestedEnd,
                                capability.partBytes,
                                retry.current,
                                bodyOwnerCopies,
                            )
                            val elapsedNanos = System.nanoTime() - started
                            // Parts before the first missing receipt are confirmed.
                            val prefixEnd = receipts.indexOfFirst { it == null }.let { missing ->
                                if (missing < 0) parts.size else missing
                            }
                            // Only the unbroken run of receipts from part 0 counts. Parts received
                            // after a gap add nothing until the gap is filled.
                            val confirmedBytes = parts
                                .subList(0, prefixEnd)
                                .fold(0L) { total, part -> total + part.sizeBytes }
                            val firstGap = parts.take(prefixEnd)
                            // The checkpoint only moves forward. With no new prefix bytes, nothing
                            // is written for a successful window.
                            val advanced = if (confirmedBytes > current.confirmedBytes) {
                                current.copy(
                                    phase = ArchiveObjectTransferPhase.TRANSFERRING,
                                    confirmedBytes = confirmedBytes,
                                    highWaterBytes = maxOf(current.highWaterBytes, confirmedBytes),
                                    partDigests = firstGap.map(ArchivePartDescriptor::sha256),
                                    revision = Math.addExact(current.revision, 1L),
                                    updatedAtMillis = nowEpochMillis(),
                                )
                            } else {
                                null
                            }
                            // Progress is saved when the confirmed prefix grew, and also when the
                            // window failed, so the token and any gain are on disk before the
                            // failure is returned.
                            if (advanced != null || intervalFailure != null) {
                                val durable = persistProviderSession(
                                    request,
                                    current,
                                    uploadToken,
                                    ArchiveObjectTransferPhase.TRANSFERRING,
                                    advanced,
                                )
                                when (durable) {
                                    is CheckpointResult.Ok -> {
                                        current = durable.checkpoint
                                    }
                                    is CheckpointResult.Error -> return failed(
                                        durable.code,
                                        durable.retryable,
                                        durable.providerFailure,
                                    )
                                }
                            }
                            if (intervalFailure != null) {
                                retry.onFailure()
                                return ResumableArchiveObjectResult.Failed(intervalFailure)
                            }
                            // The window reported no failure but left a hole in its range, so the
                            // loop stops here instead of retrying forever.
                            if (prefixEnd != requestedEnd) return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                            // Only fully successful windows feed the adaptive window, with the
                            // bytes of that range and its elapsed time.
                            retry.record(
                                parts.subList(intervalStart, requestedEnd)
                                    .fold(0L) { total, part -> total + part.sizeBytes },
                                elapsedNanos,
                            )
                            intervalStart = requestedEnd
                        }
                        // Every slot must hold a receipt for the descriptor planned at the same
                        // index. The commit lists them in part order.
                        val orderedReceipts = receipts.mapIndexed { index, receipt ->
                            if (receipt == null || receipt.part != parts[index]) return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                            receipt
                        }
                        // COMMITTING is saved before the commit call, so a crash or restart after
                        // the provider accepted the commit resumes through reconcileCommit instead
                        // of uploading every part again.
                        val committing = current.copy(
                            phase = ArchiveObjectTransferPhase.COMMITTING,
                            revision = Math.addExact(current.revision, 1L),
                            updatedAtMillis = nowEpochMillis(),
                        )
                        current = storeNext(current, committing).let { durable ->
                            when (durable) {
                                is CheckpointResult.Ok -> durable.checkpoint
                                is CheckpointResult.Error -> return failed(durable.code, durable.retryable)
                            }
                        }
                        val committed = when (val commit = provider.commit(
                            ArchiveCommitRequest(
                                request.context,
                                uploadToken,
                                request.objectKey,
                                request.source.sizeBytes,
                                request.source.sha256,
                                orderedReceipts,
                                request.scope,
                            ),
                        )) {
                            is ProviderCallResult.Success -> commit.value
                            is ProviderCallResult.Failure -> {
                                // When the failure says the remote object cannot have changed, it
                                // is reported as is. Otherwise the commit may have landed, so the
                                // result is looked up instead of guessed.
                                if (!commit.failure.remoteMutationMayHaveOccurred) {
                                    return providerFailure(commit.failure)
                                }
                                when (val reconciled = reconcileCommit(request)) {
                                    is CommitReconciliation.Found -> reconciled.remote
                                    is CommitReconciliation.Unconfirmed -> return providerFailure(reconciled.failure)
                                }
                            }
                        }
                        verifyCommittedUpload(request, current, committed, parts, capability)
                    }
                }
            } catch (_: CancellationException) {
                throw CancellationException("Archive object upload cancelled")
            } catch (_: IllegalArgumentException) {
                // Argument errors raised while reading or planning the source are reported as a
                // changed source. Other exceptions count as retryable local I/O.
                failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            } catch (_: Exception) {
                failed(ArchiveTransferFailureCode.LOCAL_IO, retryable = true)
            }
    }

    private companion object {
        /**
         * Parts uploaded between checkpoint writes. This bounds the work repeated after a restart.
         */
        const val ARCHIVE_PART_CHECKPOINT_INTERVAL: Int = 32
    }

}
