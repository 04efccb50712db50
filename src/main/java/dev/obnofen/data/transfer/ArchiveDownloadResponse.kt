/*
 * Pairs a provider range-download result with its start and finish times in nanoseconds.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.core.backup.provider.ProviderCallResult

internal data class ArchiveDownloadResponse(
    val response: ProviderCallResult<ArchiveRangeDownloadReceipt>,
    val startedNanos: Long,
    val finishedNanos: Long,
)
