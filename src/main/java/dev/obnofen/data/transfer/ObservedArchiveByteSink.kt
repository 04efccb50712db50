/*
 * Wraps an archive range spool as a byte sink, forwarding every write to it and reporting
 * progress. The first write with a positive byte count stamps a shared clock value, and each
 * positive write passes its size to a progress callback.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteSink

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

internal class ObservedArchiveByteSink(
    private val allocated: ArchiveRangeSpool,
    private val firstPositiveWriteNanos: AtomicLong,
    private val onNewBytes: (Long) -> Unit,
) : ArchiveByteSink {
    override val maximumBytes: Long = allocated.maximumBytes

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) {
        if (byteCount > 0) {
            // Only the first positive write succeeds here; later calls see a nonzero value and
            // leave the stamp unchanged.
            firstPositiveWriteNanos.compareAndSet(0L, System.nanoTime())
        }
        // Writes of zero bytes are still forwarded but neither stamp the time nor report progress.
        allocated.write(destinationOffsetBytes, source, sourceOffset, byteCount)
        if (byteCount > 0) {
            try {
                onNewBytes(byteCount.toLong())
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a failing callback can never hide it.
                throw cancelled
            } catch (ignored: Exception) {
                // Failures of the progress callback are ignored.
            }
        }
    }
}
