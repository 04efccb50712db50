/*
 * Exposes the downloader's store call as a suspend function value, forwarding the checkpoint and
 * nullable pending byte count unchanged.
 */
package dev.obnofen.data.transfer

internal class CheckpointStore(
    private val downloader: ResumableArchiveObjectDownloader,
) : suspend (ArchiveObjectTransferCheckpoint, Long?) -> CheckpointResult {
    override suspend fun invoke(
        checkpoint: ArchiveObjectTransferCheckpoint,
        pendingBytes: Long?,
    ) = downloader.store(checkpoint, pendingBytes)
}
