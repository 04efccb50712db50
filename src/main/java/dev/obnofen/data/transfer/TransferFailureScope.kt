/*
 * Downloads an archive object as a sliding window of ranged requests and commits them to the
 * target strictly in offset order. fillWindow queues workers that start lazily, each with its own
 * in-memory sink and a request-budget reservation, until the adaptive window size or the end of
 * the object is reached. run then awaits the oldest entry, checks it against the checkpoint,
 * writes it to the target, stores an advanced checkpoint and refills the window. The shared offset
 * ref marks the next byte to dispatch, while the checkpoint ref holds the confirmed prefix. On
 * every exit, unfinished workers are cancelled and drained.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * checkpoint and offset are mutable refs that this class advances in place, so the caller sees the
 * progress after run returns or throws.
 */
internal class TransferFailureScope(
    private val adaptiveDownload: AdaptiveArchiveDownloadWindow,
    private val checkpointUnitBytes: Long,
    private val downloader: ResumableArchiveObjectDownloader,
    private val checkpoint: Ref.ObjectRef<ArchiveObjectTransferCheckpoint>,
    private val request: ResumableArchiveDownloadRequest,
    private val wholeDigest: MessageDigest?,
    private val offset: Ref.LongRef,
    private val observed: RemoteArchiveObject,
) {
    /**
     * Returns null once every range up to the checkpoint size is persisted. It returns Failed for
     * a provider error, an integrity mismatch or a checkpoint store error, and other exceptions
     * propagate after cleanup.
     */
    suspend fun run(scope: CoroutineScope): ResumableArchiveObjectResult.Failed? {
        val samples = RollingArchiveDownloadSamples(
            adaptive = adaptiveDownload,
            unitBytes = checkpointUnitBytes,
            observer = downloader.timingObserver,
        )
        // Entries stay in dispatch order, so the head is the range that should start at the
        // confirmed byte count.
        val pending = ArrayDeque<PendingArchiveDownload>()
        // Set only when the window empties normally; the drain step uses it to tell whether the
        // whole object was persisted.
        val allPersisted = Ref.BooleanRef()
        var primaryFailure: Throwable? = null
        try {
            fillWindow(pending, scope)
            while (pending.isNotEmpty()) {
                val entry = pending.first()
                val range = entry.range
                // Only the head is awaited, which keeps commits sequential even when later workers
                // finish first.
                val downloaded = entry.worker.await()
                when (val received = downloaded.response) {
                    is ProviderCallResult.Failure -> {
                        adaptiveDownload.onFailure()
                        return downloader.providerFailure(received.failure)
                    }

                    is ProviderCallResult.Success -> {
                        val receipt = received.value
                        // The range must continue exactly from the confirmed prefix, the buffer
                        // must hold all of its bytes, and the provider receipt must equal the one
                        // computed from the buffer.
                        if (
                            range.offsetBytes != checkpoint.element.confirmedBytes ||
                            !entry.sink.complete ||
                            receipt != entry.sink.receipt(range)
                        ) {
                            return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                        }
                        // Progress listener failures must not abort the transfer; cancellation still propagates.
                        try {
                            downloader.onNewDownloadedBytes(range.lengthBytes)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (ignored: Exception) {
                        }
                        // Timing starts here, so samples keep network time separate from write and
                        // checkpoint time.
                        val persistStartedNanos = System.nanoTime()
                        var persistedBytes = 0L
                        try {
                            val target = request.target
                            // The buffered bytes are written to the target through a second sink
                            // that also feeds the whole-object digest. The receipt is then
                            // computed again from what was written.
                            val retrySink = TargetRangeSink(
                                target = target,
                                targetOffset = range.offsetBytes,
                                maximumBytes = range.lengthBytes,
                                whole = wholeDigest!!,
                            )
                            retrySink.write(0L, entry.sink.bytes, 0, entry.sink.bytes.size)
                            if (!retrySink.complete || retrySink.receipt(range) != receipt) {
                                return failed(ArchiveTransferFailureCode.INTEGRITY_FAILED)
                            }
                            target.flush()
                            // For example, a range at 8 MiB with a length of 2 MiB moves
                            // confirmedBytes to 10 MiB.
                            val nextConfirmed = range.offsetBytes + range.lengthBytes
                            // Appends this range's hash to the per-unit list and raises the
                            // revision by one, throwing on overflow. The high-water mark never
                            // moves backwards.
                            val advanced =
                                checkpoint.element.copy(
                                    phase = ArchiveObjectTransferPhase.TRANSFERRING,
                                    confirmedBytes = nextConfirmed,
                                    highWaterBytes =
                                        maxOf(checkpoint.element.highWaterBytes, nextConfirmed),
                                    confirmedUnitSha256 =
                                        checkpoint.element.confirmedUnitSha256 + receipt.rangeSha256,
                                    revision = Math.addExact(checkpoint.element.revision, 1L),
                                    updatedAtEpochMillis = downloader.nowEpochMillis(),
                                )
                            // The store is given the previous revision, and the in-memory
                            // checkpoint is replaced only on Ok. An Error leaves it at the last
                            // stored state.
                            when (val stored = downloader.store(advanced, checkpoint.element.revision)) {
                                is CheckpointResult.Ok -> {
                                    checkpoint.element = stored.checkpoint
                                    persistedBytes = range.lengthBytes
                                }

                                is CheckpointResult.Error ->
                                    return failed(stored.code, stored.retryable)
                            }
                        } finally {
                            // Runs in finally, so timing is recorded even when writing or storing
                            // fails; persisted then stays 0.
                            samples.record(
                                range = range,
                                dispatchedWindow = entry.dispatchedWindow,
                                startedNanos = downloaded.startedNanos,
                                adaptiveStartedNanos = downloaded.startedNanos,
                                finishedNanos = downloaded.finishedNanos,
                                persisted = persistedBytes,
                                persistDuration = System.nanoTime() - persistStartedNanos,
                            )
                        }
                        // The entry is removed and its buffer and reservation released only after
                        // the checkpoint has advanced. The freed budget can then dispatch more
                        // ranges.
                        pending.removeFirst()
                        entry.release()
                        fillWindow(pending, scope)
                    }
                }
            }
            allPersisted.element = true
            return null
        } catch (failure: Throwable) {
            // Kept so that a later cleanup error is attached to it instead of replacing it.
            primaryFailure = failure
            throw failure
        } finally {
            // Remaining workers are cancelled first, then drained under NonCancellable, so cleanup
            // finishes even while this coroutine is being cancelled.
            pending.forEach { entry -> entry.worker.cancel() }
            try {
                withContext(NonCancellable) {
                    drainPendingDownloads(
                        pending = pending,
                        allPersisted = allPersisted,
                        request = request,
                        checkpoint = checkpoint,
                    )
                }
            } catch (cleanupFailure: Throwable) {
                // A cleanup failure is only surfaced on its own when nothing else failed before it.
                val original = primaryFailure
                // With no earlier failure, including a normal return, the cleanup error is thrown
                // here and the flush below is skipped.
                if (original == null) {
                    throw cleanupFailure
                }
                original.addSuppressed(cleanupFailure)
            }
            samples.flush()
        }
    }

    /**
     * Stops when the window is full, when the offset reaches the object size, or when budget is
     * not free at once for a non-first entry.
     */
    private suspend fun fillWindow(
        pending: ArrayDeque<PendingArchiveDownload>,
        scope: CoroutineScope,
    ) {
        while (
            pending.size < adaptiveDownload.current &&
            offset.element < checkpoint.element.sizeBytes
        ) {
            // Each range is one checkpoint unit, and the last one is shortened. A 10 MiB object
            // with 4 MiB units gives ranges at 0, 4 and 8 MiB, the last one 2 MiB long.
            val range =
                ArchiveByteRange(
                    offsetBytes = offset.element,
                    lengthBytes = minOf(
                        checkpointUnitBytes,
                        checkpoint.element.sizeBytes - offset.element,
                    ),
                )
            // Twice the range length is reserved, so a 4 MiB range reserves 8 MiB; multiplyExact
            // throws instead of wrapping.
            val bodyBytes = Math.multiplyExact(range.lengthBytes, 2L)
            // The first request waits for budget; further ones are only queued while budget is free.
            val reserved =
                if (pending.isEmpty()) {
                    ArchiveTransferRequestBudget.reserve(bodyBytes)
                } else {
                    // A break leaves a shorter window, which a later call refills after a commit
                    // releases budget.
                    ArchiveTransferRequestBudget.tryReserve(bodyBytes) ?: break
                }
            var sink: BufferedRangeSink? = null
            var worker: Deferred<ArchiveDownloadResponse>? = null
            var queued = false
            try {
                val started = BufferedRangeSink(length = range.lengthBytes.toInt())
                sink = started
                val dispatchedWindow = adaptiveDownload.current
                // A lazy start lets the entry be queued before the worker runs, so no worker runs
                // untracked by pending.
                val asyncWorker = scope.async(
                    context = Dispatchers.IO,
                    start = CoroutineStart.LAZY,
                ) {
                    RangeDownloadWorker(downloader, request, observed, range, started)(this)
                }
                worker = asyncWorker
                pending.addLast(
                    PendingArchiveDownload(
                        range = range,
                        sink = started,
                        reservation = reserved,
                        worker = asyncWorker,
                        dispatchedWindow = dispatchedWindow,
                    ),
                )
                queued = true
                // The offset advances only after queuing, so it stays equal to the end of the last
                // dispatched range.
                offset.element += range.lengthBytes
                asyncWorker.start()
            } catch (failure: Throwable) {
                // Once queued, the entry owns the sink, worker and reservation, and run's finally
                // block cleans them up. Before that point they are undone here.
                if (!queued) {
                    worker?.cancel()
                    sink?.discard()
                    reserved.close()
                }
                throw failure
            }
        }
    }
}
