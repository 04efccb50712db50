/*
 * Derives a streaming download plan from provider range limits and the checkpoint unit, returning
 * null when the limits cannot fit. create caps each range at 8 MiB, reserves the provider's
 * per-request buffer plus 256 KiB for each range, and sizes the concurrency window from the shared
 * request body budget.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveStreamingRangeLimits

/** Range size, concurrency window and per-range buffer reservation for streaming downloads. */
data class ArchiveStreamingDownloadPlan(
    val rangeBytes: Long,
    val maximumWindow: Int,
    val reservedBytesPerRange: Long
) {
    companion object {
        fun create(
            limits: ArchiveStreamingRangeLimits,
            checkpointUnitBytes: Long
        ): ArchiveStreamingDownloadPlan? {
            val rangeBytes = minOf(8L * 1024L * 1024L, limits.maximumRangeBytes)
            // A range smaller than one checkpoint unit would round down to zero bytes.
            if (checkpointUnitBytes <= 0L || rangeBytes < checkpointUnitBytes) return null
            val slotBytes = try {
                Math.addExact(limits.maximumBufferBytesPerRequest, 256L * 1024L)
            } catch (_: ArithmeticException) {
                return null
            }
            if (slotBytes !in 1L..ArchiveTransferRequestBudget.MAX_BODY_BYTES) return null
            // The window is derived from the body budget with each slot rounded up to whole MiB.
            val rangesPerRequest = 1L + ((slotBytes - 1L) / (1024L * 1024L))
            // With a 1 MiB buffer the slot is 1,310,720 bytes, which rounds up to 2 whole MiB, or
            // 2,097,152 bytes.
            val roundedSlotBytes = rangesPerRequest * (1024L * 1024L)
            return ArchiveStreamingDownloadPlan(
                rangeBytes = rangeBytes / checkpointUnitBytes * checkpointUnitBytes,
                maximumWindow = minOf(
                    24,
                    limits.maximumConcurrentRequests,
                    (ArchiveTransferRequestBudget.MAX_BODY_BYTES / roundedSlotBytes).toInt()
                ),
                reservedBytesPerRange = slotBytes
            )
        }
    }
}
