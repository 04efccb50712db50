/*
 * Extends GameArchiveProviderPort with range downloads, exposing streamingRangeLimits beside a
 * suspending call that returns a wrapped receipt.
 */
package dev.obnofen.core.backup.provider

interface StreamingGameArchiveProviderPort : GameArchiveProviderPort {
    val streamingRangeLimits: ArchiveStreamingRangeLimits

    suspend fun downloadRangeStreaming(request: ArchiveRangeDownloadRequest): ProviderCallResult<ArchiveRangeDownloadReceipt>
}
