/*
 * The outcome of a streaming archive download is either a completed checkpoint or a transfer
 * failure.
 */
package dev.obnofen.data.transfer

sealed interface StreamingArchiveDownloadResult {
    data class Completed(val checkpoint: ArchiveObjectTransferCheckpoint) : StreamingArchiveDownloadResult
    data class Failed(val failure: ArchiveTransferFailure) : StreamingArchiveDownloadResult
}
