/*
 * Groups per-range download timings into batches and reports each batch. A batch holds as many
 * ranges as the adaptive window had when the batch's first range was recorded. record adds one
 * range's bytes and nanosecond timings, and calls flush once the batch is full. flush sends a
 * network event and a persist event to the observer. It then passes the adaptive window the byte
 * total, the mean service time and a comparability flag, and resets every accumulator. A partial
 * batch is reported only when flush is called directly.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange

internal class RollingArchiveDownloadSamples(
    private val adaptive: AdaptiveArchiveDownloadWindow,
    private val unitBytes: Long,
    private val observer: ArchiveTransferTimingObserver,
) {
    private var count = 0
    private var bytes = 0L
    private var persistedBytes = 0L
    private var adaptiveServiceNanos = 0L
    private var persistNanos = 0L
    private var firstStarted = Long.MAX_VALUE
    private var lastFinished = Long.MIN_VALUE
    private var sampleWindow = adaptive.current
    private var comparable = true

    fun record(
        range: ArchiveByteRange,
        dispatchedWindow: Int,
        startedNanos: Long,
        adaptiveStartedNanos: Long,
        finishedNanos: Long,
        persisted: Long,
        persistDuration: Long,
    ) {
        if (count == 0) sampleWindow = adaptive.current
        count += 1
        // A batch stays comparable only if every range was dispatched at the sampled window, spans
        // exactly unitBytes and was fully persisted.
        comparable = comparable &&
            dispatchedWindow == sampleWindow &&
            range.lengthBytes == unitBytes &&
            persisted == range.lengthBytes
        bytes += range.lengthBytes
        persistedBytes += persisted
        adaptiveServiceNanos += (finishedNanos - adaptiveStartedNanos).coerceAtLeast(0L)
        persistNanos += persistDuration.coerceAtLeast(0L)
        firstStarted = minOf(firstStarted, startedNanos)
        lastFinished = maxOf(lastFinished, finishedNanos)
        if (count >= sampleWindow) flush()
    }

    fun flush() {
        if (count == 0) return
        // Any failure thrown by the observer is discarded, so the adaptive update and the reset
        // below still run.
        runCatching {
            observer.recorded(
                ArchiveTransferTimingEvent(
                    ArchiveTransferTimingStage.DOWNLOAD_NETWORK_BATCH,
                    bytes,
                    (lastFinished - firstStarted).coerceAtLeast(0L) / 1_000_000L,
                ),
            )
        }
        runCatching {
            observer.recorded(
                ArchiveTransferTimingEvent(
                    ArchiveTransferTimingStage.DOWNLOAD_PERSIST_BATCH,
                    persistedBytes,
                    persistNanos / 1_000_000L,
                ),
            )
        }
        // A partial batch is never marked comparable: for example, 3 of 4 ranges flushed early
        // report false.
        adaptive.record(bytes, adaptiveServiceNanos / count, comparable && count == sampleWindow)
        count = 0
        bytes = 0L
        persistedBytes = 0L
        adaptiveServiceNanos = 0L
        persistNanos = 0L
        firstStarted = Long.MAX_VALUE
        lastFinished = Long.MIN_VALUE
        comparable = true
    }
}
