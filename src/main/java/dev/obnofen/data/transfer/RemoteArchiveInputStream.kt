/*
 * Streams a remote archive object in offset order by downloading it in batches of parallel byte
 * ranges, hashing each chunk as it is handed to the reader. When the current chunk runs out, read
 * calls fill. fill takes the next queued chunk, or calls fetchBatch when the queue is empty.
 * fetchBatch plans ranges from nextOffset, reserves transfer budget, downloads the ranges
 * concurrently and verifies each one before queuing it. The reservation is held until that batch's
 * queue drains. A failed batch clears the queue, releases the reservation and shrinks the window.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

internal class RemoteArchiveInputStream(
    private val provider: GameArchiveProviderPort,
    private val context: ProviderRequestContext,
    private val scope: ProviderArchiveScope,
    private val remote: RemoteArchiveObject,
    private val expectedSha256: Sha256Digest,
    rangeBytes: Long,
    private val parentJob: Job,
    maximumWindow: Int,
) : VerifiedRemoteArchiveInputStream() {
    /**
     * Each range is at most 4 MiB and never larger than rangeBytes; for example, a rangeBytes of
     * 10 MiB gives chunks of 4,194,304 bytes.
     */
    private val chunkBytes = minOf(rangeBytes, 4 * 1024 * 1024L).toInt()
    private val digest = MessageDigest.getInstance("SHA-256")
    /**
     * The window cap keeps a full batch, reserved at twice its size, within MAX_BODY_BYTES; with 4
     * MiB chunks the cap is MAX_BODY_BYTES divided by 8 MiB.
     */
    private val adaptiveWindow = AdaptivePartWindow(
        maximum = minOf(
            maximumWindow.toLong(),
            ArchiveTransferRequestBudget.MAX_BODY_BYTES / (chunkBytes * 2L),
        ).toInt(),
        initialWindow = 2,
    )
    /**
     * Offset of the first byte not yet scheduled; it advances only after a whole batch has been
     * verified.
     */
    private var nextOffset = 0L
    private var chunk = ByteArray(0)
    private var position = 0
    private var ended = false
    /**
     * Verified chunks of the current batch, in offset order, waiting to be read.
     */
    private val queuedChunks = ArrayDeque<ByteArray>()
    /**
     * Budget reservation for the batch still queued; it is released when the queue drains, on
     * failure, or on close.
     */
    private var batchReservation: ArchiveTransferRequestBudget.Reservation? = null

    init {
        require(chunkBytes > 0)
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(destination: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= destination.size - length)
        if (length == 0) return 0
        parentJob.ensureActive()
        // A drained chunk triggers fill, so -1 is returned only after every byte up to sizeBytes
        // has been delivered.
        if (position == chunk.size && !fill()) return -1
        val count = minOf(length, chunk.size - position)
        chunk.copyInto(destination, offset, position, position + count)
        position += count
        return count
    }

    override fun sha256(): Sha256Digest {
        // The digest covers only chunks that fill has dequeued, so it is complete only after end
        // of stream with the last chunk fully read.
        require(ended && position == chunk.size) { "Remote object was not consumed" }
        return Sha256Digest.parse(digest.digest().toLowerHex())
    }

    override fun close() {
        batchReservation?.close()
        batchReservation = null
        queuedChunks.clear()
        chunk = ByteArray(0)
        super.close()
    }

    private fun fill(): Boolean {
        parentJob.ensureActive()
        // Resetting first means a fill that throws leaves an empty chunk rather than a stale one.
        chunk = ByteArray(0)
        position = 0
        if (queuedChunks.isEmpty()) {
            batchReservation?.close()
            batchReservation = null
            if (nextOffset == remote.sizeBytes) {
                ended = true
                return false
            }
            fetchBatch()
        }
        chunk = queuedChunks.removeFirst()
        // Hashing at dequeue puts every delivered chunk into the digest once, in offset order.
        digest.update(chunk)
        return true
    }

    private fun fetchBatch() {
        val requestedRanges = ArrayList<ArchiveByteRange>(adaptiveWindow.current)
        var scheduledOffset = nextOffset
        // For example, with a window of 3, 4 MiB chunks and 9 MiB left, this plans ranges of 4, 4
        // and 1 MiB; near the end, fewer ranges than the window allows are planned.
        repeat(adaptiveWindow.current) {
            if (scheduledOffset < remote.sizeBytes) {
                val length = minOf(chunkBytes.toLong(), remote.sizeBytes - scheduledOffset)
                requestedRanges.add(ArchiveByteRange(scheduledOffset, length))
                scheduledOffset += length
            }
        }
        val batchBytes = requestedRanges.fold(0L) { total, range -> total + range.lengthBytes }
        // Blocks under the parent job so cancellation interrupts the wait; multiplyExact throws on
        // overflow instead of wrapping.
        val reservation = runBlocking(parentJob) {
            ArchiveTransferRequestBudget.reserve(Math.multiplyExact(batchBytes, 2L))
        }
        batchReservation = reservation
        val started = System.nanoTime()
        try {
            // Inside coroutineScope, one failing range cancels its siblings and rethrows; results
            // keep list order, so each index matches requestedRanges.
            val responses = runBlocking(parentJob) {
                coroutineScope {
                    requestedRanges.map { requestedRange ->
                        async(Dispatchers.IO) {
                            currentCoroutineContext().ensureActive()
                            // toInt holds because a range is never longer than chunkBytes.
                            val sink = BufferedRangeSink(requestedRange.lengthBytes.toInt())
                            val result = ArchiveTransferRequestBudget.withRequest {
                                provider.downloadRange(
                                    ArchiveRangeDownloadRequest(
                                        context = context,
                                        objectKey = remote.objectKey,
                                        objectVersion = remote.version,
                                        objectSizeBytes = remote.sizeBytes,
                                        objectSha256 = expectedSha256,
                                        providerChecksums = remote.providerChecksums,
                                        range = requestedRange,
                                        sink = sink,
                                        scope = scope,
                                    ),
                                )
                            }
                            currentCoroutineContext().ensureActive()
                            result to sink
                        }
                    }.awaitAll()
                }
            }
            responses.forEachIndexed { index, (result, sink) ->
                val requestedRange = requestedRanges[index]
                val receipt: ArchiveRangeDownloadReceipt = when (result) {
                    is ProviderCallResult.Success -> result.value
                    is ProviderCallResult.Failure -> throw RemoteReadbackProviderException(result.failure)
                }
                // A range is accepted only when its sink is full and the provider's receipt equals
                // the receipt the sink gives for that range.
                if (!sink.complete || receipt != sink.receipt(requestedRange)) {
                    throw IOException("Remote range integrity failed")
                }
                queuedChunks.addLast(sink.bytes)
            }
            // Updated only after every range in the batch has passed its check.
            nextOffset = scheduledOffset
            // The bytes and elapsed time let the window size the next batch.
            adaptiveWindow.record(batchBytes, System.nanoTime() - started)
        } catch (failure: Throwable) {
            // On any failure, including cancellation, a partly queued batch is dropped and
            // nextOffset stays unchanged.
            queuedChunks.clear()
            batchReservation?.close()
            batchReservation = null
            adaptiveWindow.onFailure()
            throw failure
        }
    }
}
