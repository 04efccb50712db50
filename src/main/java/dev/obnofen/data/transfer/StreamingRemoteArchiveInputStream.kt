/*
 * Streams a remote archive object as an input stream by downloading consecutive byte ranges in
 * parallel into spools, then reading them back in order. fillWindow queues ranges in a deque; each
 * entry holds a spool, a budget reservation and a lazily started download coroutine. openNextRange
 * waits for the head entry, checks its receipt and seals its spool. readNext copies bytes out,
 * hashing them into a whole-object digest and a per-range digest, then releases the head and
 * refills the window. read bridges the blocking stream API to these suspend functions with
 * runBlocking, and close cancels the workers and releases every queued range and the factory.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort

import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select

internal class StreamingRemoteArchiveInputStream internal constructor(
    private val provider: StreamingGameArchiveProviderPort,
    private val context: ProviderRequestContext,
    private val scope: ProviderArchiveScope,
    private val remote: RemoteArchiveObject,
    private val expectedSha256: Sha256Digest,
    private val parentJob: Job,
    private val factory: ArchiveRangeSpoolFactory,
    private val plan: ArchiveStreamingDownloadPlan,
) : VerifiedRemoteArchiveInputStream() {
    /**
     * A supervisor child of parentJob: cancelling parentJob still cancels every download, but one
     * failed download does not cancel the others.
     */
    private val ownerJob = SupervisorJob(parentJob)
    private val workers = CoroutineScope(Dispatchers.IO + ownerJob)
    private val pending = ArrayDeque<ReadbackRange>()
    /**
     * wholeDigest covers every byte returned across all ranges; rangeDigest is replaced with a
     * fresh instance each time a range opens.
     */
    private val wholeDigest = MessageDigest.getInstance("SHA-256")
    private var rangeDigest = MessageDigest.getInstance("SHA-256")
    private val singleByte = ByteArray(1)
    /**
     * Start of the next range to schedule, not of the next byte to read; it equals
     * remote.sizeBytes once every range has been scheduled.
     */
    private var nextOffset = 0L
    private var initialized = false
    private var source: ArchiveByteSource? = null
    private var receipt: ArchiveRangeDownloadReceipt? = null
    /**
     * Bytes already read from the open range, also used as the read position within its source.
     */
    private var consumed = 0L
    private var ended = false
    private var closed = false

    init {
        // maximumWindow caps how many downloads run at once.
        require(plan.maximumWindow in 1..24)
    }

    override fun read(): Int =
        if (read(singleByte, 0, 1) < 0) -1 else singleByte[0].toInt() and 0xff

    override fun read(destination: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= destination.size - length)
        check(!closed) { "Readback stream is closed" }
        if (length == 0) return 0
        parentJob.ensureActive()
        // Failures are carried out as a Result; cancellation is rethrown.
        val result = runBlocking(parentJob) {
            try {
                Result.success(readNext(destination, offset, length))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Result.failure(failure)
            }
        }
        // Rethrowing here, outside runBlocking, keeps a read failure from failing the runBlocking
        // coroutine, which as a child of parentJob would cancel parentJob too.
        return result.getOrThrow()
    }

    override fun sha256(): Sha256Digest {
        // Only valid once the end was reached and every range was read and released.
        require(ended && source == null && pending.isEmpty()) { "Remote object was not consumed" }
        return Sha256Digest.parse(wholeDigest.digest().toLowerHex())
    }

    override fun close() {
        if (closed) return
        closed = true
        ownerJob.cancel()
        runBlocking(NonCancellable) {
            // Joining under NonCancellable lets workers finish cancelling before their spools are
            // discarded; the first release failure is kept and rethrown only after every entry and
            // the factory have been handled.
            ownerJob.join()
            var failure: Throwable? = null
            for (item in pending) runCatching { item.release() }.onFailure { if (failure == null) failure = it }
            pending.clear()
            source = null
            receipt = null
            runCatching { factory.close() }.onFailure { if (failure == null) failure = it }
            failure?.let { throw it }
        }
        super.close()
    }

    private suspend fun readNext(
        destination: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        if (!initialized) {
            // The first read discards any leftover range spools before scheduling begins.
            factory.discardRangeSpools()
            initialized = true
            fillWindow()
        }
        if (source == null && !openNextRange()) return -1
        val currentSource = requireNotNull(source)
        val currentReceipt = requireNotNull(receipt)
        val remainingInRange = currentReceipt.range.lengthBytes - consumed
        // Each call copies at most 262,144 bytes and never crosses a range end; for example,
        // length 1,000,000 with 100,000 bytes left in the range gives a limit of 100,000.
        val limit = minOf(length.toLong(), remainingInRange, 262_144L).toInt()
        val read = currentSource.read(consumed, destination, offset, limit)
        // A source that returns zero bytes here ends early.
        if (read !in 1..limit) throw IOException("Remote readback range ended early")
        wholeDigest.update(destination, offset, read)
        rangeDigest.update(destination, offset, read)
        consumed += read
        if (consumed == currentReceipt.range.lengthBytes) {
            // The source must hold no bytes past the end of the range.
            val endProbe = currentSource.read(consumed, singleByte, 0, 1)
            // The probe past the end must return 0, and the per-range hash must match the
            // receipt's rangeSha256.
            if (
                endProbe != 0 ||
                Sha256Digest.parse(rangeDigest.digest().toLowerHex()) != currentReceipt.rangeSha256
            ) {
                throw IOException("Remote readback range integrity failed")
            }
            source = null
            receipt = null
            consumed = 0
            // Releasing before removeFirst means that if release throws, the entry stays in
            // pending and close still attempts it.
            pending.first().release()
            pending.removeFirst()
            fillWindow()
        }
        return read
    }

    private suspend fun openNextRange(): Boolean {
        if (pending.isEmpty()) {
            // An empty queue is only valid once every range has been scheduled.
            check(nextOffset == remote.sizeBytes)
            ended = true
            return false
        }
        val item = pending.first()
        // While the head range is still downloading, select wakes on any running worker, so a
        // finished non-head range frees a window slot for the next download.
        if (!item.worker.isCompleted) {
            fillWindow()
            while (!item.worker.isCompleted) {
                // Wake up when the head range or any other running range completes.
                select<Unit> {
                    item.worker.onJoin {}
                    pending.forEach { queued -> if (queued !== item && !queued.worker.isCompleted) queued.worker.onJoin {} }
                }
                if (!item.worker.isCompleted) fillWindow()
            }
        }
        // await rethrows whatever ended the worker; a provider Failure is wrapped in
        // RemoteReadbackProviderException.
        val result = item.worker.await()
        val readReceipt = when (result) {
            is ProviderCallResult.Success -> result.value
            is ProviderCallResult.Failure -> throw RemoteReadbackProviderException(result.failure)
        }
        // The receipt must describe exactly this range, fully written.
        if (
            readReceipt.range != item.range ||
            readReceipt.writtenBytes != item.range.lengthBytes
        ) {
            throw IOException("Remote readback receipt mismatch")
        }
        // seal returns null when the spool fails its own integrity check.
        val sealed = item.spool.seal(readReceipt)
            ?: throw IOException("Remote readback spool integrity failed")
        if (
            sealed.sizeBytes != item.range.lengthBytes ||
            sealed.sha256 != readReceipt.rangeSha256
        ) {
            throw IOException("Remote readback source mismatch")
        }
        source = sealed
        receipt = readReceipt
        rangeDigest = MessageDigest.getInstance("SHA-256")
        return true
    }

    private suspend fun fillWindow() {
        // At most 64 entries are queued, finished ones included; only running workers count
        // against maximumWindow.
        while (pending.size < 64) {
            val activeWorkers = pending.count { !it.worker.isCompleted }
            if (activeWorkers >= plan.maximumWindow || nextOffset >= remote.sizeBytes) return
            coroutineContext.ensureActive()
            // Ranges are cut at rangeBytes with a shorter last one; size 10 MiB with 4 MiB ranges
            // gives ranges at 0, 4 and 8 MiB, the last 2 MiB long.
            val range = ArchiveByteRange(
                nextOffset,
                minOf(plan.rangeBytes, remote.sizeBytes - nextOffset),
            )
            // With an empty queue, reserve is used so the next range to read is always requested;
            // with ranges already queued, a null from tryReserve just ends this fill.
            val reservation = if (pending.isEmpty()) {
                ArchiveTransferRequestBudget.reserve(plan.reservedBytesPerRange)
            } else {
                ArchiveTransferRequestBudget.tryReserve(plan.reservedBytesPerRange) ?: return
            }
            var spool: ArchiveRangeSpool? = null
            var worker: Deferred<ProviderCallResult<*>>? = null
            var admitted = false
            try {
                val allocated = factory.createRangeSpool(range)
                spool = allocated
                require(allocated.range == range && allocated.maximumBytes == range.lengthBytes)
                // Started lazily so the download runs only after its entry is queued and
                // nextOffset has advanced.
                val started = workers.async(start = CoroutineStart.LAZY) {
                    ArchiveTransferRequestBudget.withStreamingRequest {
                        provider.downloadRangeStreaming(
                            ArchiveRangeDownloadRequest(
                                context,
                                remote.objectKey,
                                remote.version,
                                remote.sizeBytes,
                                expectedSha256,
                                remote.providerChecksums,
                                range,
                                allocated,
                                scope,
                            ),
                        )
                    }
                }
                worker = started
                pending.addLast(ReadbackRange(range, allocated, reservation, started))
                admitted = true
                nextOffset += range.lengthBytes
                started.start()
            } finally {
                // If anything failed before admission, the worker is cancelled and joined, and the
                // spool and reservation are released even while the caller is being cancelled.
                if (!admitted) {
                    worker?.cancel()
                    withContext(NonCancellable) {
                        worker?.join()
                        try {
                            spool?.discard()
                        } finally {
                            reservation.close()
                        }
                    }
                }
            }
        }
    }

    /**
     * Owns the spool and budget reservation of one scheduled range until release, which closes the
     * reservation even when discarding the spool throws.
     */
    private class ReadbackRange(
        val range: ArchiveByteRange,
        val spool: ArchiveRangeSpool,
        private val reservation: ArchiveTransferRequestBudget.Reservation,
        val worker: Deferred<ProviderCallResult<ArchiveRangeDownloadReceipt>>,
    ) {
        suspend fun release() {
            try {
                spool.discard()
            } finally {
                reservation.close()
            }
        }
    }
}
