/*
 * Downloads an archive object as consecutive byte ranges, with several range requests running at
 * once, but verifies and appends them strictly in offset order. Each range goes through the same
 * path: a worker writes it into a spool, the receipt and the sealed spool are checked, and
 * appendVerifiedRange copies it into the target while hashing it. After each range the target is
 * flushed and a checkpoint is stored with the next revision. The pending deque, nextOffset and
 * checkpoint are shared between the refill helper and the consume loop, and all cleanup runs in a
 * non-cancellable finally block.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Downloads the remaining ranges of [remote] with several requests in flight, verifies
 * each range in order, appends it to [target] and stores a checkpoint after every range.
 */
internal suspend fun downloadStreamingArchiveRanges(
    provider: StreamingGameArchiveProviderPort,
    request: ResumableArchiveDownloadRequest,
    remote: RemoteArchiveObject,
    target: ArchiveRangeSpoolTarget,
    initialCheckpoint: ArchiveObjectTransferCheckpoint,
    wholeDigest: MessageDigest,
    plan: ArchiveStreamingDownloadPlan,
    adaptive: AdaptiveArchiveDownloadWindow,
    nowMillis: () -> Long,
    onNewBytes: (Long) -> Unit,
    timingObserver: ArchiveTransferTimingObserver,
    storeCheckpoint: suspend (ArchiveObjectTransferCheckpoint, Long?) -> CheckpointResult,
): StreamingArchiveDownloadResult = coroutineScope {
    var checkpoint = initialCheckpoint
    // A partial checkpoint must end on a unit boundary; with unitBytes 4096, confirmedBytes 8192
    // passes and 8000 fails unless it equals sizeBytes.
    if (checkpoint.confirmedBytes != checkpoint.sizeBytes && checkpoint.confirmedBytes % checkpoint.unitBytes != 0L) {
        return@coroutineScope streamFailed(ArchiveTransferFailureCode.CHECKPOINT_CORRUPT)
    }
    // Entries are kept in offset order, so the first one is always the next range to verify.
    val pending = ArrayDeque<PendingStreamingRange>()
    val rangeSamples = RollingArchiveDownloadSamples(adaptive, plan.rangeBytes, timingObserver)
    // The next offset not yet requested, which can run ahead of checkpoint.confirmedBytes by the
    // ranges still in flight.
    var nextOffset = checkpoint.confirmedBytes
    var completed = false

    // Starts new range requests while the adaptive window and the request budget allow it.
    suspend fun fillWindow() {
        // Finished but not yet consumed entries still count toward the cap of 64, but not toward
        // the adaptive limit of running workers.
        while (pending.size < 64 && pending.count { !it.worker.isCompleted } < adaptive.current && nextOffset < checkpoint.sizeBytes) {
            // The last range may be shorter; with size 10 MiB, rangeBytes 4 MiB and nextOffset 8
            // MiB, its length is 2 MiB.
            val range = ArchiveByteRange(nextOffset, min(plan.rangeBytes, checkpoint.sizeBytes - nextOffset))
            // Only the first range may wait for budget; later ones are skipped when none is free.
            val reservation = if (pending.isEmpty()) ArchiveTransferRequestBudget.reserve(plan.reservedBytesPerRange)
            else ArchiveTransferRequestBudget.tryReserve(plan.reservedBytesPerRange) ?: return
            var worker: Deferred<StreamingRangeReply>? = null
            var spool: ArchiveRangeSpool? = null
            var handedOff = false
            try {
                val allocated = target.createRangeSpool(range).also { spool = it }
                // If the spool does not match the range, the catch below discards it and releases
                // the reservation.
                require(allocated.range == range && allocated.maximumBytes == range.lengthBytes)
                val first = AtomicLong(0L)
                // The window size at dispatch is kept so the timing sample can be attributed to
                // it.
                val dispatchedWindow = adaptive.current
                val sink = ObservedArchiveByteSink(allocated, first, onNewBytes)
                // The worker starts lazily so it cannot run before its pending entry exists,
                // because only that entry cleans it up.
                val startedWorker = async(Dispatchers.IO, CoroutineStart.LAZY) {
                    ArchiveTransferRequestBudget.withStreamingRequest {
                        startedRangeWorker(provider, request, remote, range, sink, first)()
                    }
                }
                worker = startedWorker
                pending.addLast(PendingStreamingRange(range, allocated, reservation, startedWorker, dispatchedWindow))
                // From here on the pending entry owns the spool and the reservation.
                handedOff = true
                nextOffset += range.lengthBytes
                startedWorker.start()
            } catch (error: Throwable) {
                // Once the entry has been queued, the outer finally block releases it, so it must
                // not be freed twice here.
                if (handedOff) throw error
                worker?.cancel()
                withContext(NonCancellable) {
                    try {
                        spool?.discard()
                    } finally {
                        reservation.close()
                    }
                }
                throw error
            }
        }
    }

    var primaryFailure: Throwable? = null
    try {
        // Leftover spools from an earlier attempt are removed before any new one is created.
        target.discardRangeSpools()
        fillWindow()
        while (true) {
            if (pending.isEmpty()) break
            val oldest = pending.first()
            while (!oldest.worker.isCompleted) {
                fillWindow()
                // The wait wakes when the oldest worker or any other running one finishes, so a
                // freed slot is refilled at once.
                select<Unit> {
                    oldest.worker.onJoin { }
                    pending.forEach { other ->
                        if (other !== oldest && !other.worker.isCompleted) other.worker.onJoin { }
                    }
                }
                fillWindow()
            }
            // Results are consumed in offset order, whatever order the workers finish in.
            val timedReceipt = oldest.worker.await()
            val providerReceipt = when (val response = timedReceipt.response) {
                is ProviderCallResult.Failure -> {
                    adaptive.onFailure()
                    // A provider failure ends the whole download and keeps the provider's
                    // retryable flag.
                    val failure = ArchiveTransferFailure(ArchiveTransferFailureCode.PROVIDER, response.failure.retryable, response.failure)
                    return@coroutineScope StreamingArchiveDownloadResult.Failed(failure)
                }
                is ProviderCallResult.Success -> response.value
            }
            // The receipt must cover exactly this range, and the range must begin where the
            // confirmed bytes end.
            if (providerReceipt.range != oldest.range || providerReceipt.writtenBytes != oldest.range.lengthBytes || oldest.range.offsetBytes != checkpoint.confirmedBytes) {
                return@coroutineScope streamFailed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
            }
            val persistStarted = System.nanoTime()
            var persistedBytes = 0L
            try {
                val sealed = oldest.spool.seal(providerReceipt)
                // The spool must seal to exactly the range length with the hash the provider
                // reported.
                if (sealed == null || sealed.sizeBytes != oldest.range.lengthBytes || sealed.sha256 != providerReceipt.rangeSha256) {
                    return@coroutineScope streamFailed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                }
                val units = appendVerifiedRange(sealed, target, oldest.range, providerReceipt, checkpoint.unitBytes, wholeDigest)
                    ?: return@coroutineScope streamFailed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                val nextConfirmed = oldest.range.offsetBytes + oldest.range.lengthBytes
                // The target must end exactly at the range end, so no stray bytes lie past the
                // confirmed data.
                if (target.sizeBytes() != nextConfirmed) {
                    return@coroutineScope streamFailed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                }
                // The flush comes before the checkpoint, so a stored checkpoint never counts bytes
                // that were not flushed.
                target.flush()
                val advanced = checkpoint.copy(
                    phase = ArchiveObjectTransferPhase.TRANSFERRING,
                    confirmedBytes = nextConfirmed,
                    highWaterBytes = maxOf(checkpoint.highWaterBytes, nextConfirmed),
                    confirmedUnitSha256 = checkpoint.confirmedUnitSha256 + units,
                    revision = Math.addExact(checkpoint.revision, 1L),
                    updatedAtEpochMillis = nowMillis(),
                )
                // The previous revision is passed so the store can detect a concurrent update; any
                // error ends the download.
                checkpoint = when (val stored = storeCheckpoint(advanced, checkpoint.revision)) {
                    is CheckpointResult.Ok -> stored.checkpoint
                    is CheckpointResult.Error -> return@coroutineScope streamFailed(stored.code, stored.retryable)
                }
                // This stays 0 on every early return, so the sample records a range that did not
                // persist.
                persistedBytes = oldest.range.lengthBytes
            } finally {
                // A timing sample is recorded even when the range fails; a missing first-write
                // time falls back to the start time.
                rangeSamples.record(oldest.range, oldest.dispatchedWindow, timedReceipt.startedNanos, timedReceipt.firstPositiveWriteNanos ?: timedReceipt.startedNanos, timedReceipt.finishedNanos, persistedBytes, System.nanoTime() - persistStarted)
            }
            // The entry is released before removal, and its slot is refilled before the loop waits
            // again.
            oldest.release()
            pending.removeFirst()
            fillWindow()
        }
        completed = true
        StreamingArchiveDownloadResult.Completed(checkpoint)
    } catch (failure: Throwable) {
        primaryFailure = failure
        throw failure
    } finally {
        // Every worker is cancelled first so they stop together, then each is joined and released
        // in turn.
        pending.forEach { it.worker.cancel() }
        try {
            withContext(NonCancellable) {
                while (pending.isNotEmpty()) {
                    val entry = pending.removeFirst()
                    entry.worker.cancel()
                    entry.worker.join()
                    entry.release()
                }
                // Spools are discarded only when the download did not complete.
                if (!completed) target.discardRangeSpools()
            }
        } catch (cleanupFailure: Throwable) {
            // A cleanup failure must not hide the failure that ended the download.
            val original = primaryFailure ?: throw cleanupFailure
            original.addSuppressed(cleanupFailure)
        }
        rangeSamples.flush()
    }
}

/**
 * Copies one sealed range into the target at the range offset, feeding the range, whole-object and
 * per-unit digests. It returns one digest per unit, or null on a bad read, extra source bytes or a
 * range hash mismatch. The whole-object digest is updated in place, so after a null result it
 * already contains part of the range.
 */
internal suspend fun appendVerifiedRange(
    source: ArchiveByteSource,
    target: ResumableArchiveByteTarget,
    range: ArchiveByteRange,
    receipt: ArchiveRangeDownloadReceipt,
    unitBytes: Long,
    whole: MessageDigest,
): List<Sha256Digest>? {
    val copyBuffer = ByteArray(256 * 1024)
    val rangeDigest = MessageDigest.getInstance("SHA-256")
    var unitDigest = MessageDigest.getInstance("SHA-256")
    var copied = 0L
    var unitOffset = 0L
    val units = mutableListOf<Sha256Digest>()
    while (copied < range.lengthBytes) {
        currentCoroutineContext().ensureActive()
        // A read never crosses a unit boundary; with a 256 KiB buffer, unitBytes 1 MiB and
        // unitOffset 900 KiB, the limit is 124 KiB.
        val limit = minOf(
            copyBuffer.size.toLong(),
            minOf(range.lengthBytes - copied, unitBytes - unitOffset),
        ).toInt()
        val read = source.read(copied, copyBuffer, 0, limit)
        // Short reads are accepted, but zero or more than the limit means the source is shorter
        // than the range or broken.
        if (read !in 1..limit) {
            return null
        }
        target.write(range.offsetBytes + copied, copyBuffer, 0, read)
        rangeDigest.update(copyBuffer, 0, read)
        whole.update(copyBuffer, 0, read)
        unitDigest.update(copyBuffer, 0, read)
        copied += read.toLong()
        unitOffset += read.toLong()
        // A unit ends at its full size or at the end of the range.
        if (unitOffset == unitBytes || copied == range.lengthBytes) {
            // The last unit of a range may be shorter than unitBytes.
            units += Sha256Digest.parse(unitDigest.digest().toLowerHex())
            unitDigest = MessageDigest.getInstance("SHA-256")
            unitOffset = 0L
        }
    }
    // The source must have no bytes past the range, and the range hash must match the receipt.
    return units.takeIf {
        // A read at the range end must return 0, or the source holds more bytes than the range.
        source.read(copied, copyBuffer, 0, 1) == 0 &&
            Sha256Digest.parse(rangeDigest.digest().toLowerHex()) == receipt.rangeSha256
    }
}

/**
 * Builds a failed result that is not retryable unless the caller says so.
 */
internal fun streamFailed(
    code: ArchiveTransferFailureCode,
    retryable: Boolean = false,
): StreamingArchiveDownloadResult.Failed =
    StreamingArchiveDownloadResult.Failed(ArchiveTransferFailure(code, retryable))
