/*
 * Downloads one remote archive object into a local target and can resume from a stored checkpoint.
 * execute times the whole run and delegates to executeInternal. executeInternal checks the object
 * against a live provider query, then loads or creates a checkpoint and re-hashes the local prefix
 * that is already confirmed. It fetches the rest of the object either through a streaming plan or
 * through batches of range requests, storing a new checkpoint revision after each unit. It
 * succeeds only when the whole-object SHA-256 matches, a second query shows the same object and
 * the SUCCEEDED checkpoint is stored.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.RemoteSha256Evidence
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.CHECKPOINT_CONFLICT
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.CHECKPOINT_CORRUPT
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.CHECKPOINT_MISMATCH
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.CHECKPOINT_UNAVAILABLE
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.DESTINATION_CHANGED
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.DESTINATION_CONFLICT
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.INTEGRITY_FAILED
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.INVALID_CAPABILITY
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.LOCAL_IO
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.PROVIDER
import dev.obnofen.data.transfer.ArchiveTransferFailureCode.REMOTE_CHANGED

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Adaptive window state lives in the instance, so one downloader reused for several objects
 * carries that state from one object to the next.
 */
class ResumableArchiveObjectDownloader(
    internal val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    private val observer: ArchiveTransferProgressObserver = ArchiveTransferProgressObserver {},
    internal val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val bufferBytes: Int = 262_144,
    internal val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver {},
    internal val onNewDownloadedBytes: (Long) -> Unit = {},
    private val onPhaseChanged: (ArchiveObjectDownloadPhase) -> Unit = {},
) {
    init {
        // bufferBytes must lie between 4096 and 1048576 inclusive; the default of 262_144 lies
        // inside, and any other value makes construction throw IllegalArgumentException.
        require(bufferBytes in 4096..1048576)
    }

    // Keyed by maximum window size, so the streaming and batched paths share an entry only when
    // their limits are equal; LinkedHashMap is not thread-safe, so each lookup is done inside
    // synchronized on the map.
    private val adaptiveDownloadWindows = LinkedHashMap<Int, AdaptiveArchiveDownloadWindow>()

    // The finally block reports a DOWNLOAD_OBJECT timing event even when executeInternal throws,
    // and runCatching keeps a failing timing observer from replacing the result or the exception.
    suspend fun execute(request: ResumableArchiveDownloadRequest): ResumableArchiveObjectResult {
        val started = System.nanoTime()
        try {
            return executeInternal(request)
        } finally {
            runCatching {
                timingObserver.recorded(
                    ArchiveTransferTimingEvent(
                        ArchiveTransferTimingStage.DOWNLOAD_OBJECT,
                        request.remoteObject.sizeBytes,
                        (System.nanoTime() - started).coerceAtLeast(0L) / 1_000_000L,
                    ),
                )
            }
        }
    }

    private suspend fun executeInternal(
        request: ResumableArchiveDownloadRequest,
    ): ResumableArchiveObjectResult {
        // Phase callbacks are best effort; only cancellation propagates.
        try {
            onPhaseChanged(ArchiveObjectDownloadPhase.CHECKING_LOCAL_DATA)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
        }
        // A checkpoint scope that belongs to another provider fails before any remote call is
        // made.
        if (request.scope.providerId != provider.providerId) {
            return failed(CHECKPOINT_MISMATCH)
        }
        // downloadLimit gives the largest range this provider allows; null means the capability
        // cannot be used, and the value later caps the unit size.
        val rangeBytes = downloadLimit(provider)
            ?: return failed(INVALID_CAPABILITY)
        return try {
            val start = provider.query(
                RemoteArchiveQuery(
                    context = request.context,
                    objectKey = request.remoteObject.objectKey,
                    scope = request.scope,
                ),
            )
            // A Missing answer is treated as a remote change, because the request named an object
            // that should exist.
            val observed = when (start) {
                is ProviderCallResult.Failure -> return providerFailure(start.failure)
                is ProviderCallResult.Success -> when (val result = start.value) {
                    RemoteArchiveQueryResult.Missing -> return failed(REMOTE_CHANGED)
                    is RemoteArchiveQueryResult.Found -> result.remoteObject
                }
            }
            if (!sameProviderObject(request.remoteObject, observed)) return failed(REMOTE_CHANGED)
            // Example: a range limit of 8 MiB and a 3 MiB object give preferred 2 MiB and legacy 3
            // MiB; a 1 MiB object gives 1 MiB for both.
            val preferredUnitBytes = minOf(rangeBytes, minOf(2L * 1024 * 1024, observed.sizeBytes))
            val legacyUnitBytes = minOf(rangeBytes, minOf(4L * 1024 * 1024, observed.sizeBytes))

            val loaded = checkpoints.read(request.taskId)
            val unitBytes = when (loaded) {
                is ArchiveTransferCheckpointRead.Found -> loaded.checkpoint.unitBytes.also {
                    // A stored checkpoint is reused only if its unit size equals the 2 MiB-capped
                    // or the 4 MiB-capped value for the current object, because
                    // confirmedUnitSha256 holds one hash per unit of that size.
                    if (it != preferredUnitBytes && it != legacyUnitBytes) return failed(CHECKPOINT_MISMATCH)
                }
                else -> preferredUnitBytes
            }
            var checkpoint: ArchiveObjectTransferCheckpoint
            val target = request.target
            when (loaded) {
                ArchiveTransferCheckpointRead.Missing -> {
                    // With no checkpoint, any bytes already in the target have no record of where
                    // they came from, so the target must be empty.
                    if (target.sizeBytes() != 0L) return failed(DESTINATION_CONFLICT)
                    checkpoint = ArchiveObjectTransferCheckpoint.download(
                        taskId = request.taskId,
                        scope = request.scope,
                        context = request.context,
                        localBindingId = request.target.stagingIdentity,
                        remoteObject = observed,
                        expectedSha256 = request.expectedSha256,
                        unitBytes = unitBytes,
                        nowEpochMillis = nowEpochMillis(),
                    )
                    // A null expectedRevision asks the store to create the checkpoint, and the
                    // stored copy that comes back replaces the local one so later revisions build
                    // on it.
                    when (val result = store(checkpoint, expectedRevision = null)) {
                        is CheckpointResult.Ok -> checkpoint = result.checkpoint
                        is CheckpointResult.Error -> return failed(result.code, result.retryable)
                    }
                }
                is ArchiveTransferCheckpointRead.Found -> {
                    // A loaded checkpoint must match this request and unit size and must describe
                    // the same remote object seen by the query above; the !! assumes a stored
                    // download checkpoint always holds a remoteObject.
                    if (!loaded.checkpoint.matches(request, unitBytes) ||
                        !sameProviderObject(loaded.checkpoint.remoteObject!!, observed)
                    ) {
                        return failed(CHECKPOINT_MISMATCH)
                    }
                    checkpoint = loaded.checkpoint
                }
                ArchiveTransferCheckpointRead.Corrupt -> return failed(CHECKPOINT_CORRUPT)
                ArchiveTransferCheckpointRead.Unavailable -> return failed(CHECKPOINT_UNAVAILABLE, retryable = true)
            }

            val targetSize = target.sizeBytes()
            // A target shorter than confirmedBytes has lost confirmed data; a longer one holds
            // bytes written after the last stored checkpoint, and these are truncated away and
            // fetched again.
            if (targetSize < checkpoint.confirmedBytes) return failed(DESTINATION_CHANGED)
            if (targetSize > checkpoint.confirmedBytes) {
                target.truncate(checkpoint.confirmedBytes)
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // Re-hashing the confirmed prefix leaves digest positioned at confirmedBytes, so the
            // bytes appended later complete a hash of the whole object.
            if (!verifyConfirmedPrefix(target, checkpoint, digest, bufferBytes)) {
                return failed(DESTINATION_CHANGED)
            }

            // The streaming path is taken only when the provider streams, the target accepts
            // ranges and a plan can be built for this unit size; in every other case the batched
            // loop runs.
            val streamingProvider = provider as? StreamingGameArchiveProviderPort
            val rangeTarget = target as? ArchiveRangeSpoolTarget
            val streamingPlan = streamingProvider
                ?.let { ArchiveStreamingDownloadPlan.create(it.streamingRangeLimits, unitBytes) }
            if (streamingProvider != null && rangeTarget != null && streamingPlan != null) {
                val adaptiveWindow = synchronized(adaptiveDownloadWindows) {
                    adaptiveDownloadWindows.getOrPut(streamingPlan.maximumWindow) {
                        AdaptiveArchiveDownloadWindow(streamingPlan.maximumWindow)
                    }
                }
                // beginObject is called for each object before any range is requested on the
                // shared window.
                adaptiveWindow.beginObject()
                // TRANSFERRING is reported only when bytes remain, so a fully confirmed checkpoint
                // goes straight to VERIFYING.
                if (checkpoint.confirmedBytes < checkpoint.sizeBytes) {
                    try {
                        onPhaseChanged(ArchiveObjectDownloadPhase.TRANSFERRING)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                    }
                }
                // Passing ::store lets the streaming helper write checkpoints with the same
                // revision checks and observer notice as this class.
                when (val transfer = downloadStreamingArchiveRanges(
                    streamingProvider,
                    request,
                    observed,
                    rangeTarget,
                    checkpoint,
                    digest,
                    streamingPlan,
                    adaptiveWindow,
                    nowEpochMillis,
                    onNewDownloadedBytes,
                    timingObserver,
                    ::store,
                )) {
                    is StreamingArchiveDownloadResult.Completed -> checkpoint = transfer.checkpoint
                    is StreamingArchiveDownloadResult.Failed -> return ResumableArchiveObjectResult.Failed(transfer.failure)
                }
            } else {
                var offset = checkpoint.confirmedBytes
                // Each unit is budgeted at twice its size; multiplyExact throws
                // ArithmeticException on overflow, which the generic catch turns into LOCAL_IO.
                val downloadBudget = Math.multiplyExact(unitBytes, 2L)
                // The window is how many budgeted units fit in MAX_BODY_BYTES, capped at 8 units
                // in flight.
                val requestLimitedWindow = minOf(
                    8L,
                    ArchiveTransferRequestBudget.MAX_BODY_BYTES / downloadBudget,
                ).toInt()
                val adaptiveWindow = synchronized(adaptiveDownloadWindows) {
                    adaptiveDownloadWindows.getOrPut(requestLimitedWindow) {
                        AdaptiveArchiveDownloadWindow(requestLimitedWindow)
                    }
                }
                adaptiveWindow.beginObject()
                if (offset < checkpoint.sizeBytes) {
                    try {
                        onPhaseChanged(ArchiveObjectDownloadPhase.TRANSFERRING)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                    }
                }
                // The lambda yields null once every unit is written and checkpointed, or the first
                // failure, which ends the loop early.
                val transferFailure = coroutineScope {
                    while (offset < checkpoint.sizeBytes) {
                        // Fetch one adaptive window of units at once, then write them in order so the
                        // target and the whole-object digest stay sequential.
                        val positions = generateSequence(offset) { it + unitBytes }
                            .takeWhile { it < checkpoint.sizeBytes }
                            .take(adaptiveWindow.current)
                            .toList()
                        // Example: size 5 MiB, unit 2 MiB, offset 0, window 8 gives positions 0, 2
                        // MiB and 4 MiB with lengths 2, 2 and 1 MiB, and each range gets a sink of
                        // exactly that length.
                        val units = positions.map { position ->
                            val range = ArchiveByteRange(position, minOf(unitBytes, checkpoint.sizeBytes - position))
                            val sink = BufferedRangeSink(range.lengthBytes.toInt())
                            async {
                                sink to RangeDownloadWorker(this@ResumableArchiveObjectDownloader, request, observed, range, sink)(this)
                            }
                        }
                        // Units are awaited in position order, so a later unit that finishes first
                        // waits until the one before it has been written.
                        for (unit in units) {
                            val (sink, reply) = unit.await()
                            // A provider Success whose sink did not receive its full length counts
                            // as an integrity failure, not a provider failure.
                            val bytes = when (val downloaded = reply.response) {
                                is ProviderCallResult.Failure -> return@coroutineScope providerFailure(downloaded.failure)
                                is ProviderCallResult.Success -> sink.bytes.takeIf { sink.complete }
                                    ?: return@coroutineScope failed(INTEGRITY_FAILED)
                            }
                            // Because units are taken in order, offset here always equals this
                            // unit's position.
                            request.target.write(offset, bytes, 0, bytes.size)
                            digest.update(bytes)
                            offset += bytes.size
                            onNewDownloadedBytes(bytes.size.toLong())
                            // Each unit appends its own SHA-256 to confirmedUnitSha256,
                            // highWaterBytes never falls, and addExact turns revision overflow
                            // into an exception.
                            val progress = checkpoint.copy(
                                confirmedBytes = offset,
                                highWaterBytes = maxOf(checkpoint.highWaterBytes, offset),
                                confirmedUnitSha256 = checkpoint.confirmedUnitSha256 + Sha256Digest.ofBytes(bytes),
                                revision = Math.addExact(checkpoint.revision, 1L),
                                updatedAtEpochMillis = nowEpochMillis(),
                            )
                            // Passing the previous revision makes the store refuse the write if
                            // another writer has changed the checkpoint; that Conflict is reported
                            // as retryable.
                            when (val result = store(progress, checkpoint.revision)) {
                                is CheckpointResult.Ok -> checkpoint = result.checkpoint
                                is CheckpointResult.Error -> return@coroutineScope failed(result.code, result.retryable)
                            }
                        }
                    }
                    null
                }
                if (transferFailure != null) return transferFailure
            }

            try {
                onPhaseChanged(ArchiveObjectDownloadPhase.VERIFYING)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
            }
            // The digest is turned into lowercase hex and parsed, so the check compares
            // Sha256Digest values and not raw strings.
            val actual = digest.digest().toLowerHex()
            if (Sha256Digest.parse(actual) != request.expectedSha256) return failed(INTEGRITY_FAILED)
            // The second query checks that the object did not change while it was being read; if
            // it was replaced, the hashed bytes may be a mix of two versions.
            val final = provider.query(
                RemoteArchiveQuery(
                    context = request.context,
                    objectKey = observed.objectKey,
                    scope = request.scope,
                ),
            )
            val finalObject = when (final) {
                is ProviderCallResult.Failure -> return providerFailure(final.failure)
                is ProviderCallResult.Success -> when (val result = final.value) {
                    RemoteArchiveQueryResult.Missing -> return failed(REMOTE_CHANGED)
                    is RemoteArchiveQueryResult.Found -> result.remoteObject
                }
            }
            if (!sameProviderObject(observed, finalObject)) return failed(REMOTE_CHANGED)
            // The evidence is FULL_READBACK_VERIFIED because every byte was hashed locally and
            // matched expectedSha256.
            val verifiedObject = finalObject.copy(
                sha256 = request.expectedSha256,
                sha256Evidence = RemoteSha256Evidence.FULL_READBACK_VERIFIED,
            )
            val success = checkpoint.copy(
                phase = ArchiveObjectTransferPhase.SUCCEEDED,
                remoteObject = verifiedObject,
                revision = Math.addExact(checkpoint.revision, 1L),
                updatedAtEpochMillis = nowEpochMillis(),
            )
            // The object counts as Verified only when the SUCCEEDED checkpoint is stored under the
            // expected revision.
            when (val result = store(success, checkpoint.revision)) {
                is CheckpointResult.Ok -> ResumableArchiveObjectResult.Verified(verifiedObject, result.checkpoint)
                is CheckpointResult.Error -> failed(result.code, result.retryable)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of getting a Failed
            // result.
            throw error
        } catch (error: ArchiveRestoreStorageSpaceRequiredException) {
            // A storage-space shortage is passed on to the caller unchanged, not folded into a
            // result code.
            throw error
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException raised inside this block is reported as
            // DESTINATION_CHANGED and is not retryable.
            failed(DESTINATION_CHANGED)
        } catch (error: Exception) {
            // All other exceptions, including ArithmeticException from multiplyExact or addExact,
            // become a retryable LOCAL_IO failure.
            failed(LOCAL_IO, retryable = true)
        }
    }

    // Converts a store outcome into CheckpointResult: Conflict and Unavailable are retryable,
    // Rejected is reported as CHECKPOINT_CORRUPT and not retryable.
    internal suspend fun store(
        checkpoint: ArchiveObjectTransferCheckpoint,
        expectedRevision: Long?,
    ): CheckpointResult = when (val result = checkpoints.store(checkpoint, expectedRevision)) {
        is ArchiveTransferCheckpointWrite.Stored -> {
            // The observer hears only about writes that were stored, and runCatching keeps its
            // errors from undoing a stored checkpoint.
            runCatching { observer.checkpointStored(result.checkpoint) }
            CheckpointResult.Ok(result.checkpoint)
        }
        is ArchiveTransferCheckpointWrite.Conflict -> CheckpointResult.Error(CHECKPOINT_CONFLICT, true)
        ArchiveTransferCheckpointWrite.Rejected -> CheckpointResult.Error(CHECKPOINT_CORRUPT, false)
        ArchiveTransferCheckpointWrite.Unavailable -> CheckpointResult.Error(CHECKPOINT_UNAVAILABLE, true)
    }

    // Reported under the PROVIDER code, keeping the provider's own retryable flag and the original
    // failure for the caller.
    internal fun providerFailure(failure: ProviderFailure): ResumableArchiveObjectResult.Failed =
        failed(PROVIDER, failure.retryable, failure)
}
