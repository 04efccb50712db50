/*
 * Forwards entry bytes to a buffered stream while adding their count to the caller's shared
 * counter. On throttled array writes, it builds an ExtractionProgress from the rate tracker and
 * the extractor's totals and passes it to onProgress.
 */
package com.caltania.winns.archive

import java.io.BufferedOutputStream
import java.io.FilterOutputStream
import kotlin.jvm.internal.Ref

internal class ProgressOutputStream(
    bos: BufferedOutputStream,
    private val writtenBytes: Ref.LongRef,
    private val rateTracker: ExtractionRateTracker,
    private val extractor: HandheldArchiveExtractor,
    private val entryName: String
) : FilterOutputStream(bos) {
    /**
     * Single-byte writes only count; they never emit progress.
     */
    override fun write(b: Int) {
        out.write(b)
        writtenBytes.element += 1L
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        writtenBytes.element += len.toLong()
        if (rateTracker.shouldEmitProgress()) {
            val (speed, eta) = rateTracker.updateSpeedAndEta(writtenBytes.element)
            // Percent is written over 115% of totalBytes and capped at 0.99, so 1000 of 1000 bytes
            // gives about 0.87; an unknown total reports 0.5.
            extractor.onProgress.invoke(
                ExtractionProgress(
                    percent = if (extractor.totalBytes > 0L) (writtenBytes.element.toFloat() / (extractor.totalBytes * 1.15f)).coerceIn(0f, 0.99f) else 0.5f,
                    currentFileName = entryName,
                    extractedBytes = writtenBytes.element,
                    totalArchiveBytes = extractor.totalBytes,
                    freedBytes = extractor.freedBytes,
                    deletedVolumesCount = extractor.deletedVolumesCount,
                    speedBytesPerSec = speed,
                    remainingSeconds = eta
                )
            )
        }
    }
}
