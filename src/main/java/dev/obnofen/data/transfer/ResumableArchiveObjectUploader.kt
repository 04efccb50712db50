/*
 * Uploads one archive object to a remote provider, using a stored checkpoint to decide whether to
 * recheck an earlier result, reconcile an interrupted commit, adopt an object already present
 * remotely, or upload parts and commit. Each step writes a new checkpoint revision around the
 * provider call it guards, so a restarted run can tell how far the last one got. Parts are sent in
 * intervals, and after each interval the contiguous prefix of received parts is persisted with a
 * provider session token. Every verified result passes a content readback, except a SUCCEEDED
 * checkpoint for an uncompressed archive, which is only re-queried. Upload and readback timings go
 * to an observer whose errors are ignored.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveCommitRequest
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchiveUploadBodyMemoryPort
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpointRequest
import dev.obnofen.core.backup.provider.ArchiveUploadSessionRestoreRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.UploadedArchivePart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/*
 * Uploads an archive object in resumable steps and reports the timing of each upload.
 */
/**
 * Uploads one archive object in parts with a durable checkpoint, so an interrupted transfer
 * resumes, reconciles or verifies instead of starting over.
 *
 * Every checkpoint write after the first is conditional on the previous revision, and addExact
 * throws at Long.MAX_VALUE instead of wrapping.
 */
class ResumableArchiveObjectUploader(
    internal val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    private val observer: ArchiveTransferProgressObserver = ArchiveTransferProgressObserver { },
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val bufferBytes: Int = 256 * 1024,
    private val commitReconciliationPolicy: ArchiveCommitReconciliationPolicy =
        ArchiveCommitReconciliationPolicy(),
    private val commitReconciliationDelay: suspend (Long) -> Unit = { delay(it) },
    private val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver { },
    private val onRemoteReadbackStarted: (() -> Unit)? = null,
    private val readbackMaximumWindow: Int = 4,
    private val readbackSpools: ArchiveReadbackSpoolPort? = null,
) {
    // Construction fails fast with IllegalArgumentException when the copy buffer is outside 4
    // KiB..1 MiB or the readback window is outside 1..4.
    init {
        require(bufferBytes in 4 * 1024..1024 * 1024)
        require(readbackMaximumWindow in 1..4)
    }

    // Belongs to the uploader instance rather than to one request, so what record and onFailure
    // feed into it carries over between execute calls on the same uploader.
    private val adaptiveUploadWindow = AdaptivePartWindow(16)

    // The timing report sits in finally, so a stage event is emitted on success, on failure
    // results, on thrown exceptions and on cancellation, always with the declared source size as
    // the byte count.
    suspend fun execute(request: ResumableArchiveUploadRequest): ResumableArchiveObjectResult {
        val startedNanos = System.nanoTime()
        return try {
            executeInternal(request)
        } finally {
            reportTiming(
                stage = ArchiveTransferTimingStage.UPLOAD_OBJECT,
                bytes = request.source.sizeBytes,
                startedNanos = startedNanos,
            )
        }
    }
    // Checks the request, reads or creates the saved checkpoint, finishes a committed or
    // already-stored transfer when possible, and otherwise uploads the parts in windows and commits.
    private suspend fun executeInternal(request: ResumableArchiveUploadRequest): ResumableArchiveObjectResult {
            // A request for another provider's scope is reported as a checkpoint mismatch before
            // anything is read or stored; an empty or negative source size counts as a changed
            // source.
            if (request.scope.providerId != provider.providerId) return failed(ArchiveTransferFailureCode.CHECKPOINT_MISMATCH)
            if (request.source.sizeBytes <= 0L) return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            val archive = request.archiveObject
            // When a structured archive is attached, it needs a decoder and its stored size and
            // digest must equal the raw source, because readback later decodes against it; any
            // difference ends the run as SOURCE_CHANGED.
            if (archive != null) {
                if (
                    request.decoder == null ||
                    archive.storedSizeBytes != request.source.sizeBytes ||
                    archive.storedSha256 != request.source.sha256
                ) return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            }
            val capability = uploadLimits(provider)
            if (capability == null) return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
            // The provider's ceiling is part size times part count: with 8 MiB parts and a 10-part
            // limit, a 90 MiB source fails here before any part is planned.
            if (request.source.sizeBytes > safeMultiply(capability.partBytes, capability.partCount.toLong())) {
                return failed(ArchiveTransferFailureCode.OBJECT_TOO_LARGE)
            }
            return try {
                // A null part plan means the source could not be split consistently, which is
                // treated as a changed source; the plan's own count is checked again because it
                // may exceed partCount even when the byte total fits.
                val parts = preflightParts(request.source, capability, bufferBytes)
                    ?: return failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
                if (parts.size > capability.partCount) {
                    return failed(ArchiveTransferFailureCode.OBJECT_TOO_LARGE)
                }
                val precreate = ArchivePrecreateRequest(
                    context = request.context,
                    objectKey = request.objectKey,
                    sizeBytes = request.source.sizeBytes,
                    sha256 = request.source.sha256,
                    parts = parts,
                    scope = request.scope,
                )
                // The checkpoint unit is one part, capped at the source size: with 8 MiB parts and
                // a 3 MiB source, unitBytes is 3 MiB. A stored checkpoint recorded with a
                // different unit size no longer matches.
                val unitBytes = minOf(capability.partBytes, request.source.sizeBytes)
                // A found checkpoint must match this request and unit size or the run stops as a
                // mismatch; an unavailable store is retryable, a corrupt one is not, and a missing
                // one is created with no expected revision.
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
                            sizeBytes = request.source.sizeBytes,
                            sha256 = request.source.sha256,
                            unitBytes = unitBytes,
                            nowEpochMillis = nowEpochMillis(),
                        ),
                    ).let { stored ->
                        when (stored) {
                            is CheckpointResult.Ok -> stored.checkpoint
                            is CheckpointResult.Error -> return failed(stored.code, stored.retryable)
                        }
                    }
                }
                // A SUCCEEDED checkpoint is trusted only if it holds a remote object flagged as
                // verified for local release whose digest equals the source digest; otherwise the
                // stored state is reported corrupt.
                if (checkpoint.phase == ArchiveObjectTransferPhase.SUCCEEDED) {
                    val persisted = checkpoint.remoteObject
                        ?: return failed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
                    val verifiedRemote = persisted.sha256
                    if (
                        !persisted.verifiedForLocalRelease ||
                        verifiedRemote == null ||
                        verifiedRemote != request.source.sha256
                    ) return failed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
                    // The provider is queried again because the remote object may have been
                    // deleted or replaced since the last run; absence or a different provider
                    // object is a remote conflict.
                    val found = when (
                        val query = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))
                    ) {
                        is ProviderCallResult.Success -> query.value
                        is ProviderCallResult.Failure -> return providerFailure(query.failure)
                    }
                    val current = (found as? RemoteArchiveQueryResult.Found)
                        ?: return failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                    if (!sameProviderObject(persisted, current.remoteObject)) {
                        return failed(ArchiveTransferFailureCode.REMOTE_CONFLICT)
                    }
                    // Only an archive with no compression skips the readback. With no archive
                    // attached, the safe-call yields null rather than NONE, so the object is read
                    // back and checked again.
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
                    // For any other phase, an object already at the key is adopted if its size
                    // matches and its readback passes, so a finished but unrecorded upload is not
                    // sent twice.
                    val found = when (
                        val query = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))
                    ) {
                        is ProviderCallResult.Success -> query.value
                        is ProviderCallResult.Failure -> return providerFailure(query.failure)
                    }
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
                        // Providers that do not declare their per-part buffer copies are assumed
                        // to hold two. Reserved memory is one unit times that count, e.g. 8 MiB ×
                        // 2 = 16 MiB, and must fit the shared request body budget.
                        val bodyOwnerCopies = (provider as? ArchiveUploadBodyMemoryPort)?.uploadPartBufferCopies ?: 2
                        if (bodyOwnerCopies !in 1..4) {
                            return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
                        }
                        val reserved = safeMultiply(unitBytes, bodyOwnerCopies.toLong())
                        if (reserved > ArchiveTransferRequestBudget.MAX_BODY_BYTES) {
                            return failed(ArchiveTransferFailureCode.INVALID_CAPABILITY)
                        }
                        val restored = checkpoint.uploadSession
                        // A session token saved in the checkpoint is handed back to the provider
                        // to continue that session; without one, a fresh session is precreated
                        // from the same part plan.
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
                        // The provider's view of the session must agree with the local plan: the
                        // same part count, and every part it still requires must be an index
                        // inside that plan.
                        if (precreated.totalPartCount != parts.size) {
                            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                        }
                        if (precreated.requiredPartNumbers.any { it !in parts.indices }) {
                            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                        }
                        val uploadToken = precreated.uploadToken
                        // The provider's session token is persisted in TRANSFERRING before any
                        // part is sent, so a crash during the first interval can still resume this
                        // session rather than orphan it.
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
                        // Receipts are indexed by part number and shared across intervals, so the
                        // prefix scan below sees every part received so far in this run, not only
                        // the current interval.
                        val receipts = arrayOfNulls<UploadedArchivePart>(parts.size)
                        var intervalStart = 0
                        var current = sessionForced
                        val retry = adaptiveUploadWindow
                        // Intervals cover at most ARCHIVE_PART_CHECKPOINT_INTERVAL parts: with 70
                        // parts they are [0,32), [32,64) and [64,70). The in-flight limit for each
                        // interval is read from the adaptive window when that interval starts.
                        while (intervalStart < parts.size) {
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
                            // With parts of 8, 8, 8 and 3 MiB and receipts for parts 0, 1 and 3,
                            // prefixEnd is 2 and confirmedBytes is 16 MiB; part 3 is not counted
                            // until part 2 arrives.
                            val confirmedBytes = parts
                                .subList(0, prefixEnd)
                                .fold(0L) { total, part -> total + part.sizeBytes }
                            val firstGap = parts.take(prefixEnd)
                            // A new revision is built only when the confirmed prefix grew, and it
                            // records the digests of exactly the confirmed parts; the high-water
                            // mark never falls below an earlier value.
                            val advanced = if (confirmedBytes > current.confirmedBytes) {
                                current.copy(
                                    phase = ArchiveObjectTransferPhase.TRANSFERRING,
                                    confirmedBytes = confirmedBytes,
                                    highWaterBytes = maxOf(current.highWaterBytes, confirmedBytes),
                                    confirmedUnitSha256 = firstGap.map(ArchivePartDescriptor::sha256),
                                    revision = Math.addExact(current.revision, 1L),
                                    updatedAtEpochMillis = nowEpochMillis(),
                                )
                            } else {
                                null
                            }
                            // A failed interval is still persisted even without progress, so the
                            // stored session token is refreshed before the run returns. That write
                            // uses a revision bump in the current phase when nothing advanced.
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
                            // The adaptive window is told about the failure and the interval's
                            // failure is returned only after progress has been stored.
                            if (intervalFailure != null) {
                                retry.onFailure()
                                return ResumableArchiveObjectResult.Failed(intervalFailure)
                            }
                            // A successful interval must leave no gap up to its end; a missing
                            // receipt inside it means the uploads reported success without a
                            // receipt, which is an integrity failure.
                            if (prefixEnd != requestedEnd) return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                            // Only fully successful intervals feed the window, using the
                            // interval's byte total and elapsed time.
                            retry.record(
                                parts.subList(intervalStart, requestedEnd)
                                    .fold(0L) { total, part -> total + part.sizeBytes },
                                elapsedNanos,
                            )
                            intervalStart = requestedEnd
                        }
                        // The return inside the lambda leaves executeInternal, since mapIndexed is
                        // inline. Each receipt must describe exactly the planned part at its
                        // index, which makes the receipts passed to commit complete and in part
                        // order.
                        val orderedReceipts = receipts.mapIndexed { index, receipt ->
                            if (receipt == null || receipt.part != parts[index]) return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                            receipt
                        }
                        // COMMITTING must be durable before commit is called; without it a crash
                        // after a successful commit would start a new upload instead of
                        // reconciling.
                        val committing = current.copy(
                            phase = ArchiveObjectTransferPhase.COMMITTING,
                            revision = Math.addExact(current.revision, 1L),
                            updatedAtEpochMillis = nowEpochMillis(),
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
                                // A commit failure that cannot have changed remote state is
                                // reported directly. Otherwise the object may exist, so the
                                // provider is polled to find out.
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
                // Cancellation is rethrown before the generic handler can turn it into a retryable
                // LOCAL_IO failure; it precedes Exception because CancellationException is itself
                // an Exception.
                throw CancellationException("Archive object upload cancelled")
            } catch (_: IllegalArgumentException) {
                // An IllegalArgumentException from reading or planning the source is treated as
                // the source having changed; other exceptions, including checkpoint revision
                // overflow from addExact, become retryable local I/O failures.
                failed(ArchiveTransferFailureCode.SOURCE_CHANGED)
            } catch (_: Exception) {
                failed(ArchiveTransferFailureCode.LOCAL_IO, retryable = true)
            }
    }

    private companion object {
        /**
         * Maximum number of parts per upload interval, and therefore the most parts sent between
         * two progress checkpoint writes.
         */
        const val ARCHIVE_PART_CHECKPOINT_INTERVAL: Int = 32
    }
    // Uploads the parts in [startPartNumber, endPartNumber) with at most maxInFlightParts workers,
    // storing each receipt at the part's index.
    private suspend fun uploadPartInterval(
        request: ResumableArchiveUploadRequest,
        uploadId: OpaqueProviderToken,
        parts: List<ArchivePartDescriptor>,
        receipts: Array<UploadedArchivePart?>,
        startPartNumber: Int,
        endPartNumber: Int,
        partBytes: Long,
        maxInFlightParts: Int,
        copyBufferBytes: Int,
    ): ArchiveTransferFailure? = coroutineScope {
        // Wrapping the call in coroutineScope means any coroutines the overload launches in this
        // scope finish before this call returns, and a failure in one of them cancels the others.
        uploadPartInterval(
            startPartNumber, parts, receipts, endPartNumber, maxInFlightParts, copyBufferBytes,
            this@ResumableArchiveObjectUploader, request, uploadId, partBytes,
        )
    }

    // Polls for the object until it appears, up to maximumAttempts queries. A non-retryable query
    // failure stops at once. With 3 attempts and delays [100, 500], misses wait 100 ms, then 500
    // ms, and the third miss returns Unconfirmed without waiting; with zero attempts the pending
    // failure is returned without any query.
    private suspend fun reconcileCommit(request: ResumableArchiveUploadRequest): CommitReconciliation {
        var attempt = 0
        var terminalFailure = reconciliationPendingFailure()
        while (attempt < commitReconciliationPolicy.maximumAttempts) {
            when (val result = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))) {
                is ProviderCallResult.Success -> when (val value = result.value) {
                    is RemoteArchiveQueryResult.Found -> return CommitReconciliation.Found(value.remoteObject)
                    RemoteArchiveQueryResult.Missing -> terminalFailure = reconciliationPendingFailure()
                }

                is ProviderCallResult.Failure -> {
                    terminalFailure = result.failure
                    if (!result.failure.retryable) return CommitReconciliation.Unconfirmed(result.failure)
                }
            }
            if (attempt < commitReconciliationPolicy.retryDelaysMillis.size) {
                commitReconciliationDelay(commitReconciliationPolicy.retryDelaysMillis[attempt])
            }
            attempt += 1
        }
        return CommitReconciliation.Unconfirmed(terminalFailure)
    }

    // Returned while the committed object has not appeared yet; it is retryable so callers can try
    // the whole transfer again later.
    private fun reconciliationPendingFailure(): ProviderFailure =
        ProviderFailure(ProviderFailureCode.SERVICE_UNAVAILABLE, retryable = true)
    // Accepts a committed object only when key and size match and any digest the provider reports
    // equals the source; a missing provider digest is allowed because the readback below checks
    // the content. The object is recorded in a VERIFYING revision before readback, so a later run
    // sees that it exists.
    private suspend fun verifyCommittedUpload(
        request: ResumableArchiveUploadRequest,
        current: ArchiveObjectTransferCheckpoint,
        committed: RemoteArchiveObject,
        parts: List<ArchivePartDescriptor>,
        limits: UploadLimits,
    ): ResumableArchiveObjectResult {
        if (
            committed.objectKey != request.objectKey ||
            committed.sizeBytes != request.source.sizeBytes ||
            (committed.sha256 != null && committed.sha256 != request.source.sha256)
        ) {
            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
        }
        val provisional =
            current.copy(
                remoteObject = committed,
                phase = ArchiveObjectTransferPhase.VERIFYING,
                revision = Math.addExact(current.revision, 1L),
                updatedAtEpochMillis = nowEpochMillis(),
            )
        val verifying =
            when (val stored = storeNext(current, provisional)) {
                is CheckpointResult.Ok -> stored.checkpoint
                is CheckpointResult.Error -> return failed(stored.code, stored.retryable)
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
            RemoteVerification.IntegrityError -> failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
        }
    }

    // The readback-start callback runs under runCatching so a throwing callback cannot stop
    // verification. The readback is timed in finally, so its duration is reported even on failure
    // or cancellation.
    private suspend fun timedReadback(
        provider: GameArchiveProviderPort,
        context: ProviderRequestContext,
        scope: ProviderArchiveScope,
        remote: RemoteArchiveObject,
        sha256: Sha256Digest,
        rangeBytes: Long,
        archiveObject: ArchiveObject?,
        decoder: ArchiveObjectDecoderPort?,
        taskId: TransferTaskId,
    ): RemoteVerification {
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
            reportTiming(ArchiveTransferTimingStage.REMOTE_READBACK, remote.sizeBytes, start)
        }
    }

    // Duration is clamped to zero and truncated to whole milliseconds: 2,500,000 ns reports 2 ms.
    // Errors from the timing observer are swallowed so they never change an upload result.
    private fun reportTiming(
        stage: ArchiveTransferTimingStage,
        bytes: Long,
        startedNanos: Long,
    ) {
        runCatching {
            timingObserver.recorded(
                ArchiveTransferTimingEvent(
                    stage = stage,
                    bytes = bytes,
                    durationMillis = ((System.nanoTime() - startedNanos).coerceAtLeast(0L) / 1_000_000L),
                ),
            )
        }
    }

    // Asks the provider to snapshot the upload session before storing the checkpoint; if that
    // fails, nothing is stored and a PROVIDER error keeps the provider's retryable flag. A
    // prebuilt advanced revision already carries revision plus one, so both branches write
    // conditionally on current.revision.
    private suspend fun persistProviderSession(
        request: ResumableArchiveUploadRequest,
        current: ArchiveObjectTransferCheckpoint,
        sessionId: OpaqueProviderToken,
        phase: ArchiveObjectTransferPhase,
        advanced: ArchiveObjectTransferCheckpoint? = null
    ): CheckpointResult {
        val saved = when (
            val result = provider.checkpointUploadSession(
                ArchiveUploadSessionCheckpointRequest(
                    context = request.context,
                    scope = request.scope,
                    uploadToken = sessionId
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
        return storeNext(
            current = current,
            next = base.copy(
                uploadSession = saved
            )
        )
    }

    // Marks the transfer complete: confirmed and high-water bytes are set to the full size, and
    // the per-part digests and verified remote object are stored. A failed write turns an already
    // verified upload into a failure result.
    private suspend fun finishUpload(
        current: ArchiveObjectTransferCheckpoint,
        remote: RemoteArchiveObject,
        unitDigests: List<Sha256Digest>
    ): ResumableArchiveObjectResult {
        val stored = storeNext(
            current = current,
            next = current.copy(
                phase = ArchiveObjectTransferPhase.SUCCEEDED,
                confirmedBytes = current.sizeBytes,
                highWaterBytes = current.sizeBytes,
                confirmedUnitSha256 = unitDigests,
                remoteObject = remote,
                revision = Math.addExact(current.revision, 1L),
                updatedAtEpochMillis = nowEpochMillis()
            )
        )
        return when (stored) {
            is CheckpointResult.Ok -> ResumableArchiveObjectResult.Verified(
                remoteObject = remote,
                checkpoint = stored.checkpoint
            )
            is CheckpointResult.Error -> failed(
                code = stored.code,
                retryable = stored.retryable,
                providerFailure = stored.providerFailure
            )
        }
    }

    // The first checkpoint for a task is written with no expected revision; all later writes go
    // through storeNext and expect the revision they replace.
    private suspend fun storeNew(checkpoint: ArchiveObjectTransferCheckpoint): CheckpointResult =
        store(checkpoint = checkpoint, expectedRevision = null)

    private suspend fun storeNext(
        current: ArchiveObjectTransferCheckpoint,
        next: ArchiveObjectTransferCheckpoint
    ): CheckpointResult = store(
        checkpoint = next,
        expectedRevision = current.revision
    )

    // Maps store outcomes to failures: a revision conflict and an unavailable store are retryable,
    // while a rejected write is reported as corrupt and is not retryable.
    private suspend fun store(
        checkpoint: ArchiveObjectTransferCheckpoint,
        expectedRevision: Long?
    ): CheckpointResult {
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

    // Wraps a provider failure under the PROVIDER code and keeps the provider's own retryable
    // flag.
    private fun providerFailure(failure: ProviderFailure): ResumableArchiveObjectResult.Failed =
        failed(
            code = ArchiveTransferFailureCode.PROVIDER,
            retryable = failure.retryable,
            providerFailure = failure
        )

    // Outcome of polling after an uncertain commit: the object that now exists, or the last
    // provider failure seen while it could not be confirmed.
    private sealed interface CommitReconciliation {
        data class Found(val remote: RemoteArchiveObject) : CommitReconciliation
        data class Unconfirmed(val failure: ProviderFailure) : CommitReconciliation
    }
}
