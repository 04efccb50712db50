/*
 * Pairs a provider range-download result with System.nanoTime readings, meaningful only as
 * differences from one another.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ProviderCallResult

internal data class StreamingRangeReply(
    val response: ProviderCallResult<ArchiveRangeDownloadReceipt>,
    val startedNanos: Long,
    val firstPositiveWriteNanos: Long?,
    val finishedNanos: Long,
)
